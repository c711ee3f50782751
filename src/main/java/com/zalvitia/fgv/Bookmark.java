/*
 * A bookmark's title and URL, as LocalStoreDB keeps them.
 */
package com.zalvitia.fgv;

public class Bookmark extends HisBkBase {
    public Bookmark(String title, String url) {
        super(title, url);
    }
}
