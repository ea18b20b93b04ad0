package com.solvarex.appygeek.cms;

import java.util.ArrayList;

/**
 * Helpers over mixed lists of news, activities and other items.
 */
public final class Items
{
    /**
     * The news of items: news items themselves and the news of activities, in order.
     */
    public static Iterable<News> filter(ArrayList<?> items)
    {
        ArrayList<News> result = new ArrayList<News>();
        for (Object item : items)
        {
            if (item instanceof News)
                result.add((News) item);
            else if (item instanceof Activity_ && ((Activity_) item).news != null)
                result.add(((Activity_) item).news);
        }
        return result;
    }

    /**
     * The news of activities, as flow items.
     */
    public static ArrayList<Item> getItems(ArrayList<Activity_> activities)
    {
        ArrayList<Item> result = new ArrayList<Item>();
        for (Activity_ activity : activities)
            if (activity.news != null)
                result.add(activity.news);
        return result;
    }
}
