package com.zalvitia.fgv;

/** A title and URL, the common part of a bookmark and a history entry. */
public class HisBkBase {
    private String m_sTitle;
    private final String m_sUrl;

    public HisBkBase(String title, String url) {
        m_sTitle = title == null ? "" : title;
        m_sUrl = url;
    }

    public String getTitle() {
        return m_sTitle;
    }

    public void setTitle(String title) {
        m_sTitle = title;
    }

    public String getUrl() {
        return m_sUrl;
    }
}
