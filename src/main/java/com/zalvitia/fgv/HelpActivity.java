/*
 * Shows the help text in a scroll view built in code, with 16 dp of padding converted to pixels
 * for the screen's density and 17 sp text.
 */
package com.zalvitia.fgv;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.comfreedomdoor.R;

/** How to use the browser. */
public class HelpActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tv = new TextView(this);
        int pad = Util.dp2px(this, 16);
        tv.setPadding(pad, pad, pad, pad);
        tv.setTextSize(17);
        tv.setText(R.string.help_text);
        ScrollView sv = new ScrollView(this);
        sv.addView(tv);
        setContentView(sv);
    }
}
