package com.zalvitia.fgv;

import java.util.Date;

/** A visited page and when it was last finished loading. */
public class History extends HisBkBase {
    private final Date m_date;

    public History(String title, String url, long time) {
        super(title, url);
        m_date = new Date(time);
    }

    public Date getDate() {
        return m_date;
    }
}
