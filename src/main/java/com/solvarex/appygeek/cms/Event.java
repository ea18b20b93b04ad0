package com.solvarex.appygeek.cms;

import java.util.ArrayList;

/**
 * A special event: a tag shown with its own header and one tab per section.
 */
public class Event
{
    public int tagId;
    public String headerUrl;
    public String headerInverseUrl;
    public ArrayList<Section> sections = new ArrayList<Section>();
}
