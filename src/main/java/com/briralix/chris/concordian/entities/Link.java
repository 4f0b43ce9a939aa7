package com.briralix.chris.concordian.entities;

/**
 * An entry of the links list: the title shown and the menu url it stands for.
 */
public class Link {
    /**
     * Both fields are final; the values are kept as given, null included.
     */
    private final String title;
    private final String url;

    public Link(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
