package com.solvarex.appygeek.cms;

/**
 * An entry of a flow list: a news, or a fixed item such as a card.
 */
public abstract class Item
{
    public abstract long getId();

    public abstract int getType();
}
