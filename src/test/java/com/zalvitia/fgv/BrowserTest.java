/*
 * Exercises the browser screen one feature at a time through its public handlers: URL box, page
 * events, tabs, navigation, TV key chords, menus, bookmarks, back key, settings, feedback, VPN
 * rules, swipe refresh and exit. Results are read through shadows of the web view, activity,
 * dialogs and toasts. Screens that the app starts for a result are built from the recorded intent,
 * and their result is fed back with receiveResult, as the system would. Settings are changed by
 * writing the shared preferences directly before returning RESULT_OK, so the tests cover how the
 * screen reacts to a settings result rather than the options screen itself.
 */
package com.zalvitia.fgv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.comfreedomdoor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/** The browser screen as the app starts it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowVpnBuilder.class)
public class BrowserTest extends UiTest {
    /** The activity that the browser screen started for a result last. */
    private Intent lastStartedForResult() {
        // Consumes the recorded entry, so each start for a result has to be read exactly once, in
        // order.
        return shadowOf(pad).getNextStartedActivityForResult().intent;
    }

    private String lastUrl() {
        // This is the last URL handed to the current tab for loading, not a page that finished
        // loading.
        return shadowOf(LaunchPad.curWV()).getLastLoadedUrl();
    }

    private void type(String text) {
        EditText et = pad.findViewById(R.id.metUrl);
        et.setText(text);
        // Calls the editor action handler directly with GO and a null event, as the keyboard
        // would.
        pad.onEditorAction(et, EditorInfo.IME_ACTION_GO, null);
    }

    @Test
    public void urlBoxLoadsAddressesAndSearches() {
        // The home page is loaded when the screen starts.
        assertEquals("http://m.homepage.example", lastUrl());
        type("news.example/today");
        assertEquals("http://news.example/today", lastUrl());
        type("hello world");
        // Text with a space is sent as a search query, with the space encoded as "+".
        assertEquals("http://www.google.com/search?q=hello+world", lastUrl());
        type("   ");    // an empty box does nothing
        assertEquals("http://www.google.com/search?q=hello+world", lastUrl());
    }

    @Test
    public void finishedPageIsShownAndWrittenToHistory() {
        MyWebView wv = LaunchPad.curWV();
        // The client's page-finished callback is fired by hand, because no page loads here.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "http://m.homepage.example/");
        assertEquals("http://m.homepage.example/", LaunchPad.m_db.getHistory().get(0).getUrl());
        // Finishing a page brings the refresh button back.
        assertEquals(View.VISIBLE, pad.findViewById(R.id.ibRefresh).getVisibility());
    }

    /** Opens the tab screen as the app asks for it, clicks its entry and hands the result back. */
    private void chooseOnTabScreen(int entry) {
        // popTab starts the tab screen for a result; building TabActivity from that same intent
        // gives it the extras the app sent.
        pad.popTab(null);
        Intent it = lastStartedForResult();
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, it).setup().get();
        // Goes from the content frame to the root layout and then to the entry list, by child
        // index, so it depends on the tab screen keeping that nesting.
        ViewGroup list = (ViewGroup)((ViewGroup)((ViewGroup)tabs.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        list.getChildAt(entry).performClick();
        // A click finishes the tab screen; its result code and intent are handed back to the
        // browser screen.
        assertTrue(tabs.isFinishing());
        shadowOf(pad).receiveResult(it, shadowOf(tabs).getResultCode(), shadowOf(tabs).getResultIntent());
    }

    @Test
    public void tabsOpenSwitchAndClose() {
        // Entry 0 opens a new tab, which becomes current at index 1, and the tab counter reads 2.
        chooseOnTabScreen(0);       // new tab
        assertEquals(2, LaunchPad.m_alWebView.size());
        assertEquals("2", ((TextView)pad.findViewById(R.id.tvTab)).getText().toString());
        assertEquals(1, LaunchPad.m_nCurWebView);

        // With two tabs, entry 1 is the first tab after the new-tab row, so index 0 becomes
        // current.
        chooseOnTabScreen(1);       // the first tab
        assertEquals(0, LaunchPad.m_nCurWebView);
        pad.delTab(null);
        assertEquals(1, LaunchPad.m_alWebView.size());
        pad.delTab(null);     // the last tab stays
        assertEquals(1, LaunchPad.m_alWebView.size());
    }

    @Test
    public void pageRefreshCancelBackForwardHomeAndZoom() {
        MyWebView wv = LaunchPad.curWV();
        type("news.example/a");
        // Cancel hides the small cancel button and shows refresh; refresh then reloads once and
        // shows cancel again.
        pad.cancelQuery(null);
        assertEquals(View.GONE, pad.findViewById(R.id.ibCancelSmall).getVisibility());
        assertEquals(View.VISIBLE, pad.findViewById(R.id.ibRefresh).getVisibility());
        int reloads = shadowOf(wv).getReloadInvocations();
        pad.refresh(null);
        assertEquals(reloads + 1, shadowOf(wv).getReloadInvocations());
        assertEquals(View.VISIBLE, pad.findViewById(R.id.ibCancelSmall).getVisibility());

        pad.goBack(null);       // nothing to go back to yet
        assertEquals(0, shadowOf(wv).getGoBackInvocations());
        // Two history entries make back possible; the shadow counts each goBack and goForward
        // call.
        shadowOf(wv).pushEntryToHistory("http://m.homepage.example/");
        shadowOf(wv).pushEntryToHistory("http://news.example/a");
        pad.goBack(null);
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        pad.goForward(null);
        assertEquals(1, shadowOf(wv).getGoForwardInvocations());
        pad.goHome(null);
        assertEquals("http://m.homepage.example", lastUrl());
        pad.sizeUp(null);
        pad.sizeDown(null);
        // The flag is checked after zooming up and then back down, so it stays set even when the
        // level is restored.
        assertTrue(LaunchPad.m_bScaled);
    }

    private void key(int code) {
        // Every chord below is driven by key-down events alone.
        pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void tvKeyChordsListTabsAndPagesAndToggleTheMenu() {
        View menu = pad.findViewById(R.id.llHomeMenu);
        // Left then right toggles the menu: the first pair opens it and the second closes it.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(menu.isShown());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(menu.isShown());

        // Right then down lists the open tabs in a dialog titled with current/total, here 1/1.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(pad.getString(R.string.opentab) + " (1/1)", shadowOf(AppHost.dialog()).getTitle().toString());
        AppHost.dialog().dismiss();

        MyWebView wv = LaunchPad.curWV();
        shadowOf(wv).pushEntryToHistory("http://m.homepage.example/");
        shadowOf(wv).pushEntryToHistory("http://news.example/a");
        // Right then up lists the page history; with two entries the title reads 2/2, and choosing
        // item 0 goes back one step.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(pad.getString(R.string.openpage) + " (2/2)", shadowOf(AppHost.dialog()).getTitle().toString());
        shadowOf(AppHost.dialog()).clickOnItem(0);
        assertEquals(1, shadowOf(wv).getGoBackInvocations());

        // a long press of right goes forward
        pad.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        assertEquals(1, shadowOf(wv).getGoForwardInvocations());
    }

    @Test
    public void menusAboutHelpAndCards() {
        View menu = pad.findViewById(R.id.llHomeMenu);
        pad.toggleMenu(null);
        assertTrue(menu.isShown());
        pad.moreMenu(null);
        assertEquals(5, shadowOf(AppHost.dialog()).getItems().length);     // the log entry stays hidden
        // Item 4 shows the about text and also hides the menu.
        shadowOf(AppHost.dialog()).clickOnItem(4);
        assertFalse(menu.isShown());
        String about = shadowOf(AppHost.dialog()).getMessage().toString();
        // The about text starts with the version line and names the local proxy port; the text
        // itself is the failure message.
        assertTrue(about, about.startsWith("Version: 3.0\n") && about.contains("Local proxy: 127.0.0.1:" + ProxyUtils.LOCAL_PROXY_PORT));

        pad.moreMenu(null);
        // Item 3 opens help as an ordinary activity; in the built help screen, the first child of
        // the content root holds the help text.
        shadowOf(AppHost.dialog()).clickOnItem(3);
        Intent it = shadowOf(pad).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, it).setup().get();
        TextView tv = (TextView)((ViewGroup)((ViewGroup)help.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(pad.getString(R.string.help_text), tv.getText().toString());

        // goNTD opens the card screen, whose web view loads CardActivity.CARD_URL.
        pad.goNTD(null);
        it = shadowOf(pad).getNextStartedActivity();
        CardActivity cards = Robolectric.buildActivity(CardActivity.class, it).setup().get();
        MyWebView cv = (MyWebView)((ViewGroup)cards.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(CardActivity.CARD_URL, shadowOf(cv).getLastLoadedUrl());
    }

    @Test
    public void bookmarkAddedFromMenuAndInvalidUrlRefused() {
        // The cast selects the View overload of addBookmark.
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
        // An unparsable URL shows the invalid_url toast and adds nothing, so the count stays at 1.
        assertEquals(pad.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast());
        assertEquals(1, LaunchPad.m_db.getBookmark().size());
    }

    @Test
    public void backKeyStopsLoadingGoesBackOrTogglesTheMenu() {
        View menu = pad.findViewById(R.id.llHomeMenu);
        type("news.example/a");
        back();         // while loading it only stops
        assertFalse(menu.isShown());
        // Once loading is cancelled, back toggles the menu: open, then closed.
        pad.cancelQuery(null);
        back();
        assertTrue(menu.isShown());
        back();
        assertFalse(menu.isShown());
        // With page history and the menu closed, back goes back in the page.
        shadowOf(LaunchPad.curWV()).pushEntryToHistory("http://m.homepage.example/");
        shadowOf(LaunchPad.curWV()).pushEntryToHistory("http://news.example/a");
        back();
        assertEquals(1, shadowOf(LaunchPad.curWV()).getGoBackInvocations());

        // Back-key mode "1" is written to the preferences before the settings result, so the
        // screen picks it up when RESULT_OK arrives.
        pad.doSettings(null);
        ((MyApp)host.app).m_sp.edit().putString("sp_backkey", "1").commit();
        shadowOf(pad).receiveResult(lastStartedForResult(), Activity.RESULT_OK, null);
        back();         // mode 1 never opens the menu
        assertFalse(menu.isShown());
    }

    @Test
    public void settingsThemeAndBackKeyTakeEffect() {
        pad.doSettings(null);
        Intent it = lastStartedForResult();
        // Settings open OptionsActivity for a result.
        assertEquals(OptionsActivity.class.getName(), it.getComponent().getClassName());
        ((MyApp)host.app).m_sp.edit().putString("sp_theme", "2").putString("sp_backkey", "2").commit();
        // Theme "2" and back mode "2" were written directly; on RESULT_OK the screen applies them,
        // and Util.m_nTheme then holds the theme as the number 2.
        shadowOf(pad).receiveResult(it, Activity.RESULT_OK, null);
        assertEquals(2, Util.m_nTheme);
        View menu = pad.findViewById(R.id.llHomeMenu);
        assertFalse(menu.isShown());
        back();
        assertTrue(menu.isShown());
    }

    @Test
    public void feedbackIsCopiedAndSaved() throws Exception {
        // Registers the media provider so the save writes a real file; the saved file is the
        // provider's first row, id 1.
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        pad.feedback(null);
        android.content.ClipboardManager cm = (android.content.ClipboardManager)pad.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        String text = cm.getPrimaryClip().getItemAt(0).getText().toString();
        // Parsing proves the copied text is JSON; a parse error fails the test.
        new org.json.JSONObject(text);
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);
        String msg = shadowOf(AppHost.dialog()).getMessage().toString();
        // The message gives a save path under /sdcard/Download with the fg_feedback- prefix.
        assertTrue(msg, msg.startsWith(pad.getString(R.string.feedback_save) + ":\n/sdcard/Download/fg_feedback-"));
        assertEquals(text, new String(Files.readAllBytes(media.file(1).toPath())));
    }

    @Test
    public void vpnRulesScreenLeavesTheChosenAppOutOfTheVpn() {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.chat";
        ri.activityInfo.name = "com.example.chat.Main";
        ri.nonLocalizedLabel = "Chat";
        // One launcher app gives the rules screen a single row to list.
        shadowOf(pad.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        pad.editVpnRule(null);
        Intent it = lastStartedForResult();
        assertEquals(VPNListActivity.class.getName(), it.getComponent().getClassName());
        assertTrue(it.getBooleanExtra("bl", false));
        VPNListActivity rules = Robolectric.buildActivity(VPNListActivity.class, it).setup().get();
        ListView lv = (ListView)((ViewGroup)rules.findViewById(android.R.id.content)).getChildAt(0);
        // Each row reads the label, a newline, then the package name.
        assertEquals("Chat\ncom.example.chat", lv.getItemAtPosition(0));
        // Clicking the row puts the app on the list; the result goes back with no intent.
        lv.performItemClick(null, 0, 0);
        shadowOf(pad).receiveResult(it, shadowOf(rules).getResultCode(), null);

        ToggleButton tb = pad.findViewById(R.id.tbVpnSwitch);
        // Turning the switch on starts an activity for a result; answering RESULT_OK lets the VPN
        // start, and ShadowVpnBuilder records the packages it was told to leave out.
        tb.performClick();
        shadowOf(pad).receiveResult(lastStartedForResult(), Activity.RESULT_OK, null);
        assertTrue(host.vpn.isVPNEnabled());
        assertEquals(Collections.singletonList("com.example.chat"), ShadowVpnBuilder.s_lastDisallowed);
    }

    @Test
    public void swipeRefreshFollowsTheSettingAndTheScroll() throws Exception {
        SwipeRefreshLayout srl = pad.findViewById(R.id.srlWebView);
        MyWebView wv = LaunchPad.curWV();
        // With the setting off, scrolling away and back to the top must not enable the refresh
        // layout, even after a second of looper time.
        wv.scrollTo(0, 10);
        wv.scrollTo(0, 0);
        AppHost.idle(1000);
        assertFalse(srl.isEnabled());       // off by default
        pad.doSettings(null);
        Intent it = lastStartedForResult();
        ((MyApp)host.app).m_sp.edit().putBoolean("sp_swiperefresh", true).commit();
        shadowOf(pad).receiveResult(it, Activity.RESULT_OK, null);
        wv.scrollTo(0, 10);
        wv.scrollTo(0, 0);      // at the top it is offered, 800 ms later
        assertFalse(srl.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(srl.isEnabled());
        int reloads = shadowOf(wv).getReloadInvocations();
        // The refresh listener is private to SwipeRefreshLayout, so it is read by reflection and
        // called as a pull would call it; the field name depends on that library's internals.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener)listener.get(srl)).onRefresh();
        assertEquals(reloads + 1, shadowOf(wv).getReloadInvocations());
        // Leaving the top disables refresh again at once, without waiting.
        wv.scrollTo(0, 10);
        assertFalse(srl.isEnabled());
    }

    @Test
    public void exitStopsTheProxyAndClosesTheApp() {
        pad.askExit(null);
        // Confirming exit stops the proxy and starts ExitActivity; the loop below drains started
        // activities until that one appears, passing over any others.
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent[] exit = {null};
        AppHost.runUntil(() -> {
            Intent it = shadowOf(host.app).getNextStartedActivity();
            if (it != null && it.getComponent().getClassName().equals(ExitActivity.class.getName())) {
                exit[0] = it;
            }
            return exit[0] != null;
        }, 20);
        // Connecting to the proxy port must be refused; a successful connection fails the test.
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", ProxyUtils.LOCAL_PROXY_PORT)) {
            throw new AssertionError("the proxy still listens");
        } catch (java.io.IOException expected) {
            // refused: the proxy is stopped
        }
        // ExitActivity finishes itself during setup.
        assertTrue(Robolectric.buildActivity(ExitActivity.class, exit[0]).setup().get().isFinishing());
    }
}
