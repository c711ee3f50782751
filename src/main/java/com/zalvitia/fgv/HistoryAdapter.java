/*
 * Adapts bookmarks or history entries to the platform's two-line list item, title in the first
 * line and URL in the second; update keeps one row per URL by retitling an existing row instead of
 * adding another.
 */
package com.zalvitia.fgv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** Shows bookmarks or history entries, title over URL, backed by the given list. */
public class HistoryAdapter extends ArrayAdapter<HisBkBase> {
    @SuppressWarnings("unchecked")
    public HistoryAdapter(Context ctx, List<? extends HisBkBase> list) {
        // The unchecked cast lets a list of Bookmark or History back the adapter, which reads its
        // entries only as HisBkBase.
        super(ctx, android.R.layout.simple_list_item_2, android.R.id.text1, (List<HisBkBase>)list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass first fills text1 from the item's toString; both lines are then
        // overwritten from the item.
        View v = super.getView(position, convertView, parent);
        HisBkBase item = getItem(position);
        ((TextView)v.findViewById(android.R.id.text1)).setText(item.getTitle());
        ((TextView)v.findViewById(android.R.id.text2)).setText(item.getUrl());
        return v;
    }

    public void removeAll() {
        clear();
    }

    /** Adds the entry, or retitles the one with the same URL. */
    public void update(HisBkBase entry) {
        // Searches from the last row; a match is retitled in place and keeps its position in the
        // list.
        for (int i = getCount() - 1; i >= 0; --i) {
            HisBkBase item = getItem(i);
            if (item.getUrl().equals(entry.getUrl())) {
                item.setTitle(entry.getTitle());
                return;
            }
        }
        add(entry);
    }
}
