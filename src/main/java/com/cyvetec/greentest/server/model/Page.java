/*
 * Page entry with a title and a missing flag, exposed through getters only, with no setters.
 */
package com.cyvetec.greentest.server.model;

public class Page {
    boolean missing;
    private int pageId;
    private String title;

    public String getTitle() {
        return title;
    }

    public boolean isMissing() {
        return missing;
    }
}
