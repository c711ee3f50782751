/*
 * Builds one scrollable column of rows from LaunchPad's static tab list as it stands when the
 * screen is created, so later tab changes are not shown until the screen is opened again. Each row
 * comes from entry(), and tapping any row ends the screen with its index as the result.
 */
package com.zalvitia.fgv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.comfreedomdoor.R;

/**
 * The tab screen: a new-tab entry, then each tab with the snapshot taken when the screen was asked
 * for and its title. The result extra "tabaction" is "-1" for a new tab or the chosen tab's index.
 */
public class TabActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(entry(getString(R.string.newtab), null, -1));
        for (int i = 0; i < LaunchPad.m_alWebView.size(); ++i) {
            // The current tab is marked by a colon after its number and the others by a dot: with
            // current index 1, the second tab reads "2: " and the first "1. ", each followed by
            // its page title.
            String title = (i + 1) + (i == LaunchPad.m_nCurWebView ? ": " : ". ") + LaunchPad.getPageTitle(i, true);
            ll.addView(entry(title, LaunchPad.m_alWebView.get(i).m_bmSnapshot, i));
        }
        ScrollView sv = new ScrollView(this);
        sv.addView(ll);
        setContentView(sv);
    }

    /**
     * A null snapshot, as for the new-tab row, gives a row with text only; the row is focusable so
     * it can also be chosen by key navigation, and the click listener captures which.
     */
    private View entry(String title, Bitmap snapshot, int which) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        // 8 dp is turned into pixels so the padding has the same physical size on any screen
        // density.
        int pad = Util.dp2px(this, 8);
        row.setPadding(pad, pad, pad, pad);
        row.setFocusable(true);
        if (snapshot != null) {
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(snapshot);
            row.addView(iv);
        }
        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setTextSize(17);
        row.addView(tv);
        row.setOnClickListener(v -> {
            // The index is sent as a string, so the caller has to parse it back; -1 asks for a new
            // tab.
            setResult(RESULT_OK, new Intent().putExtra("tabaction", String.valueOf(which)));
            finish();
        });
        return row;
    }
}
