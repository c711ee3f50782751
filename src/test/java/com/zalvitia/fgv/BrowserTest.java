package com.zalvitia.fgv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.comfreedomdoor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The browser screen as the app starts it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowVpnBuilder.class)
public class BrowserTest extends UiTest {
    private String lastUrl() {
        return shadowOf(LaunchPad.curWV()).getLastLoadedUrl();
    }

    private void type(String text) {
        EditText et = pad.findViewById(R.id.metUrl);
        et.setText(text);
        pad.onEditorAction(et, EditorInfo.IME_ACTION_GO, null);
    }

    @Test
    public void urlBoxLoadsAddressesAndSearches() {
        assertEquals("http://m.homepage.example", lastUrl());
        type("news.example/today");
        assertEquals("http://news.example/today", lastUrl());
        type("hello world");
        assertEquals("http://www.google.com/search?q=hello+world", lastUrl());
        type("   ");    // an empty box does nothing
        assertEquals("http://www.google.com/search?q=hello+world", lastUrl());
    }

    @Test
    public void finishedPageIsShownAndWrittenToHistory() {
        MyWebView wv = LaunchPad.curWV();
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "http://m.homepage.example/");
        assertEquals("http://m.homepage.example/", LaunchPad.m_db.getHistory().get(0).getUrl());
        assertEquals(View.VISIBLE, pad.findViewById(R.id.ibRefresh).getVisibility());
    }

    @Test
    public void tabsOpenSwitchAndClose() {
        pad.popTab(null);
        Intent it = shadowOf(pad).getNextStartedActivityForResult().intent;
        assertEquals(TabActivity.class.getName(), it.getComponent().getClassName());
        shadowOf(pad).receiveResult(it, Activity.RESULT_OK, new Intent().putExtra("tabaction", "-1"));
        assertEquals(2, LaunchPad.m_alWebView.size());
        assertEquals("2", ((TextView)pad.findViewById(R.id.tvTab)).getText().toString());
        assertEquals(1, LaunchPad.m_nCurWebView);

        shadowOf(pad).receiveResult(it, Activity.RESULT_OK, new Intent().putExtra("tabaction", "0"));
        assertEquals(0, LaunchPad.m_nCurWebView);
        pad.delTab(null);
        assertEquals(1, LaunchPad.m_alWebView.size());
        pad.delTab(null);     // the last tab stays
        assertEquals(1, LaunchPad.m_alWebView.size());
    }

    @Test
    public void bookmarkAddedFromMenuAndInvalidUrlRefused() {
        pad.addBookmark((View)null);
        AlertDialog ad = AppHost.dialog();
        ((EditText)ad.findViewById(R.id.etTitle)).setText("News");
        ((EditText)ad.findViewById(R.id.etUrl)).setText("http://news.example/");
        AppHost.click(ad, AlertDialog.BUTTON_POSITIVE);
        assertEquals("News", LaunchPad.m_db.getBookmark().get(0).getTitle());

        pad.addBookmark((View)null);
        ad = AppHost.dialog();
        ((EditText)ad.findViewById(R.id.etUrl)).setText("not a url");
        AppHost.click(ad, AlertDialog.BUTTON_POSITIVE);
        assertEquals(pad.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast());
        assertEquals(1, LaunchPad.m_db.getBookmark().size());
    }

    @Test
    public void settingsThemeAndBackKeyTakeEffect() {
        pad.doSettings(null);
        Intent it = shadowOf(pad).getNextStartedActivityForResult().intent;
        assertEquals(OptionsActivity.class.getName(), it.getComponent().getClassName());
        ((MyApp)host.app).m_sp.edit().putString("sp_theme", "2").putString("sp_backkey", "2").commit();
        shadowOf(pad).receiveResult(it, Activity.RESULT_OK, null);
        assertEquals(2, Util.m_nTheme);
        View menu = pad.findViewById(R.id.llHomeMenu);
        assertFalse(menu.isShown());
        pad.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(menu.isShown());
    }

    @Test
    public void feedbackIsTheCollectedDeviceInfo() throws Exception {
        pad.feedback(null);
        android.content.ClipboardManager cm = (android.content.ClipboardManager)pad.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        String text = cm.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(text, text.startsWith("{"));
        new org.json.JSONObject(text);
    }
}
