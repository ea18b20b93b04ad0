package com.solvarex.appygeek.cms;

/**
 * An item that sits at a given position of a flow instead of coming from the server.
 */
public abstract class FixedItem extends Item
{
    public int position;
}
