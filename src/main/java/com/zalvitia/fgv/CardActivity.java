package com.zalvitia.fgv;

import android.os.Bundle;

/** The news cards page, in a view of its own that goes through the local proxy like the tabs. */
public class CardActivity extends BaseActivity {
    static final String CARD_URL = "http://www.ntd.example/cards";

    private MyWebView m_wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_wv = new MyWebView(this);
        setContentView(m_wv);
        m_wv.loadUrl(CARD_URL);
    }

    @Override
    public void onBackPressed() {
        if (m_wv.canGoBack()) {
            m_wv.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        m_wv.destroy();
        super.onDestroy();
    }
}
