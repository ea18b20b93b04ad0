/*
 * Holds an edition's id and name, and sorts editions by name with the same collator comparison
 * that tags use.
 */
package com.solvarex.appygeek.cms;

import java.util.Comparator;

/**
 * An edition of the content.
 */
public class Region
{
    public int id;
    public String name;

    public static Region makeRegion(int id, String name)
    {
        Region region = new Region();
        region.id = id;
        region.name = name;
        return region;
    }

    /**
     * A null name compares as an empty string, so sorting a list never throws on a nameless
     * edition.
     */
    public static final Comparator<Region> ORDER_BY_NAME = new Comparator<Region>()
    {
        @Override
        public int compare(Region a, Region b)
        {
            return Tag.compareNames(a.name, b.name);
        }
    };
}
