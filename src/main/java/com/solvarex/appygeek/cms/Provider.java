package com.solvarex.appygeek.cms;

import java.util.Comparator;

/**
 * A news source, or a category of sources (negative id). filter true means the source is
 * hidden. Two providers are equal when their ids are.
 */
public class Provider
{
    public int id;
    public String name;
    public String desc;
    public String category;
    public boolean new_;
    public boolean filter;

    public static Provider makeProvider(int id, String name)
    {
        Provider provider = new Provider();
        provider.id = id;
        provider.name = name;
        return provider;
    }

    public boolean isCategory()
    {
        return id < 0;
    }

    public boolean isFilterable()
    {
        return id > 0;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Provider && ((Provider) o).id == id;
    }

    @Override
    public int hashCode()
    {
        return id;
    }

    public static final Comparator<Provider> ORDER_BY_NAME = new Comparator<Provider>()
    {
        @Override
        public int compare(Provider a, Provider b)
        {
            return Tag.compareNames(a.name, b.name);
        }
    };
}
