/*
 * Hosts the main browser screen and coordinates the VPN, update and sync services behind it.
 * onCreate shows a progress dialog with an animated dots message and binds the services. When the
 * VPN service reports its status through LiveData, the dialog closes and showUI builds the web
 * view UI once, either through the proxy setter's callback or after a delay. Tabs are MyWebView
 * instances kept in the static m_alWebView list. Only the one at m_nCurWebView is attached to the
 * view group, and switching tabs swaps it in place. Bookmark and history popups, key chords for TV
 * remotes, permission requests and the exit sequence all go through the shared dialog helpers and
 * m_Handler.
 */
package com.zalvitia.fgv;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import com.comfreedomdoor.R;
import com.zalvitia.fgv.service.DownloadService;
import com.zalvitia.fgv.service.FgVpnService;
import com.zalvitia.fgv.service.Proxy;
import com.zalvitia.fgv.service.SyncService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import app.feedback.DeviceInfoCollector;

public final class LaunchPad extends BaseActivity implements TextView.OnEditorActionListener {
    private static final String TAG = "launch";    // log tag for debug
    protected static final boolean KEEP_SCALE = false;
    protected static final boolean DANGER_MODE = false;

    /**
     * Main-thread handler for delayed work and the two message codes. MSG_ESR re-enables swipe
     * refresh only if m_bSwipeRefreshEnabled is still set when the message arrives, so a disable
     * issued during the delay wins. MSG_START rewrites the start dialog text with arg1 characters
     * of DOT. It does nothing once closeStartDialog has nulled m_adStart.
     */
    @SuppressLint("HandlerLeak")
    Handler m_Handler = new Handler() {     // handler for post delayed events
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ESR:   // end swipe refresh
                    if (m_bSwipeRefreshEnabled) {
                        srlWebView.setEnabled(true);
                    }
                    break;

                case MSG_START: // show starting progress
                    if (m_adStart != null) {
                        // DOT is " ......" (7 chars). The animation thread sends arg1 values
                        // cycling 2..7, so the text grows from " ." to " ......" and then starts
                        // again.
                        m_adStart.setMessage(getString(R.string.connecting) +
                                DOT.substring(0, msg.arg1));
                    }
                    break;
            }
        }
    };

    /**
     * Message codes for m_Handler. Any new code needs a matching case in handleMessage, or it is
     * silently dropped.
     */
    private static final int MSG_ESR   = 1;
    private static final int MSG_START = 2;

    // ======================= Util =======================
    private void delayExe(Runnable r, int delay) {
        // Runs r on the main thread after delay milliseconds, which lets background threads and
        // dialog callbacks defer UI work.
        m_Handler.postDelayed(r, delay);
    }
    private void sendMsg(int what) {
        m_Handler.sendEmptyMessage(what);
    }
    private void sendMsg(int what, int delay) {
        m_Handler.sendEmptyMessageDelayed(what, delay);
    }

    // =================== Alert & Ask =====================
    private void ask(final String str, final Runnable pc) {
        // Standard confirm dialog: confirm title, OK button, and pc runs only on OK.
        ask(str, R.string.confirm, R.string.ok, pc);
    }
    /**
     * Builds and shows a two-button dialog and returns it, so callers such as askDownload can
     * check later whether it is still showing. It can be cancelled with Back only when m_bTV is
     * true. A null pc makes the positive button just close the dialog.
     */
    private AlertDialog ask(final String str, final int title, final int yes, final Runnable pc) {
        AlertDialog ad = new Builder(this)
                .setTitle(title)
                .setMessage(str)
                .setCancelable(m_bTV)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(yes, (dialoginterface, i) -> {
                    if (pc != null) {
                        pc.run();
                    }
                }).create();
        ad.show();
        return ad;
    }
    private void ask(final int msg, final Runnable pc) {
        ask(getString(msg), pc);
    }
    private void ask(final int msg, final int title, final int yes, final Runnable pc) {
        ask(getString(msg), title, yes, pc);
    }
    /**
     * Package-visible one-button alert with no follow-up action.
     */
    void alert(final String str) {
        alert(str, null);
    }
    void alert(final int msg) {
        alert(getString(msg), null);
    }
    /**
     * One-button alert whose OK runs pc when it is not null. Dismissing it any other way, which
     * m_bTV allows, skips pc. Exit flows such as a rejected VPN rely on OK being pressed.
     */
    private void alert(final String str, final Runnable pc) {
        new Builder(this)
                .setTitle(R.string.alert)
                .setMessage(str)
                .setCancelable(m_bTV)
                .setPositiveButton(R.string.ok, (dialoginterface, i) -> {
                    if (pc != null) {
                        pc.run();
                    }
                }).show();
    }
    private void alert(final int msg, final Runnable pc) {
        alert(getString(msg), pc);
    }

    /**
     * Safe to call more than once. The null check makes later calls no-ops, and nulling m_adStart
     * ends the dot-animation thread's loop.
     */
    private void closeStartDialog() {
        if (m_adStart == null) {
            return;
        }
        m_adStart.dismiss();
        m_adStart = null;
    }

    // ======================= UI =======================
    protected static final int SNAPSHOT_COMPRESS_SIZE = 2;    // 1/2

    /**
     * Tab state is static, so it outlives a single activity instance until onDestroy clears it.
     * m_nCurWebView is -1 while there are no tabs, and curWV() must not be called then.
     */
    protected static ArrayList<MyWebView> m_alWebView = new ArrayList<>();
    protected static int     m_nCurWebView = -1;
    protected static boolean m_bScaled  = false;
    protected static float   m_fCurScale = 1.0f;

    /**
     * Static view references are assigned in createUI and onCreate. Static helpers such as setURL
     * and setCancelBtn assume they are already set.
     */
    private static EditText etUrlSmall;
    private static ImageButton ibRefresh, ibCancelSmall;
    protected static ProgressBar pbProgress;
    private static Button btnClose;
    private static TextView tvTab;
    private static View vSearch, vSearchSmall, vSearchLarge;
    protected static View vHomeMenu;
    private static MyEditText metUrl;

    protected static androidx.swiperefreshlayout.widget.SwipeRefreshLayout srlWebView;
    protected LinearLayout llNoVideo;   // for no video page
    protected RelativeLayout rlVideo;  // for video page
    private ImageButton ibForward;
    private InputMethodManager m_imm;

    /**
     * Loose URL test used by sendQuery. Input that matches is loaded as an address; anything else
     * becomes a web search.
     */
    private static final Pattern P_URL = Pattern.compile("[(http|https|ftp)://]*[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?");

    /**
     * Builds the whole browser UI once, guarded by m_bUiReady. It needs m_vpnService to be bound
     * already, because the VPN toggle reads its state. It also needs the views to be found before
     * hideMenuBar and setCancelBtn touch them. initializeUI comes last because creating the first
     * tab needs the tab counter, search views and URL boxes.
     */
    private void createUI() {
        if (m_bUiReady) {
            return;
        }

        // Reads back key, blank page and swipe refresh preferences without touching the theme,
        // because srlWebView is still null here and the theme must not trigger recreate during
        // layout.
        checkOptions(true);
        setContentView(R.layout.main);  // root view

        llNoVideo = findViewById(R.id.llNoVideo);
        rlVideo = findViewById(R.id.rlVideo);

        srlWebView = findViewById(R.id.srlWebView);
        srlWebView.setColorSchemeResources(R.color.blue);
        srlWebView.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.dark));

        // Pull-to-refresh turns its spinner off at once and reloads through refresh(), which shows
        // the cancel button as the loading indicator instead.
        srlWebView.setOnRefreshListener(() -> {
            // let caller stop the refreshing
            srlWebView.setRefreshing(false);
            refresh(null);
        });
        if (!m_bSwipeRefresh) {
            srlWebView.setEnabled(false);
        }

        // vpn rule
        if (!Util.V5P)  {
            // The VPN rule entry is hidden on platforms where Util.V5P is false. setBlackList and
            // showVPNListAlert check the same flag.
            findViewById(R.id.llVpnRule).setVisibility(View.GONE);
        }

        pbProgress = findViewById(R.id.pbProgress);        // initialized here
        ibRefresh = findViewById(R.id.ibRefresh);
        ibCancelSmall = findViewById(R.id.ibCancelSmall);
        ibForward     = findViewById(R.id.ibForward);

        // One long-click handler for five toolbar buttons. Search clears the URL box, tab lists
        // tabs, and back and forward list the current tab's history. Home jumps to the first
        // history entry: with the current index at 3, goBackOrForward(-3) lands on entry 0.
        View.OnLongClickListener olcl = v -> {
            if (v.getId() == R.id.ibSearch) {
                metUrl.setText("");
            } else if (v.getId() == R.id.ibTab) {
                allTab();
            } else {
                if (v.getId() == R.id.ibHome) {
                    WebView wv = curWV();
                    WebBackForwardList bfl = wv.copyBackForwardList();
                    wv.goBackOrForward(-bfl.getCurrentIndex());
                } else {
                    allPage();
                }
            }
            return true;
        };

        findViewById(R.id.ibHome).setOnLongClickListener(olcl);
        findViewById(R.id.ibBack).setOnLongClickListener(olcl);
        findViewById(R.id.ibForward).setOnLongClickListener(olcl);
        findViewById(R.id.ibTab).setOnLongClickListener(olcl);
        findViewById(R.id.ibSearch).setOnLongClickListener(olcl);

        // Starts in the idle state, with refresh visible and cancel hidden.
        setCancelBtn(false);
        vSearch      = findViewById(R.id.flSearch);
        vSearchSmall = findViewById(R.id.llSearchSmall);
        vSearchLarge = findViewById(R.id.llSearchLarge);
        vHomeMenu    = findViewById(R.id.llHomeMenu);
        tvTab        = findViewById(R.id.tvTab);
        // vHomeMenu must be assigned above, or hideMenuBar throws.
        hideMenuBar();        // initial show search; hide home menu

        m_bTV = Util.isTV(this);
        // m_bTV is first set here. Dialogs built before this point, including the start dialog,
        // read its default false.
        if (!m_bTV) {  // set margin 0 to skip the focus indicator for non-TV mode
            ViewGroup.MarginLayoutParams man = (FrameLayout.LayoutParams)vHomeMenu.getLayoutParams();
            man.setMargins(0, 0, 0, 0);
            vHomeMenu.setLayoutParams(man);
        }

        metUrl = findViewById(R.id.metUrl);
        metUrl.setOnEditorActionListener(this);
        // Touching the large URL box closes the home menu. It returns false so the EditText still
        // gets the touch and places the cursor.
        metUrl.setOnTouchListener((v, event) -> {
            hideMenuBar();
            return false;    // don't consume the event!
        });
        metUrl.setFocusableInTouchMode(true);
        metUrl.setFocusable(true);

        etUrlSmall = findViewById(R.id.etUrlSmall);
        // The small URL box is not focusable in touch mode, so touching it never edits it in
        // place. It opens the large box through startEditUrl instead.
        etUrlSmall.setOnTouchListener((v, event) -> {
            startEditUrl();  // show long URL edit box when touched
            return true;
        });
        etUrlSmall.setFocusableInTouchMode(false);
        etUrlSmall.setFocusable(true);

        // D-pad handling for the small URL box. Right moves to whichever of refresh or cancel is
        // showing, left moves to forward, and center release opens the large box. Other keys fall
        // through with false.
        etUrlSmall.setOnKeyListener((v, keyCode, event) -> {
            int act = event.getAction();
            if (act == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    (ibRefresh.isShown() ? ibRefresh : ibCancelSmall).requestFocus();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    ibForward.requestFocus();
                    return true;
                }
            } else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) &&
                    (act == KeyEvent.ACTION_UP)) {
                startEditUrl();  // show long URL edit box when pressed center
                return true;
            }
            return false;
        });

        // The toggle mirrors the VPN state at build time. Later it changes only through this
        // listener, startVPN failure or the confirm dialog below.
        tbVpnSwitch = findViewById(R.id.tbVpnSwitch);
        if (m_vpnService.isVPNEnabled()) {
            tbVpnSwitch.setChecked(true);
        }
        // Checking the switch starts the VPN right away. Unchecking is undone at first and takes
        // effect only when the user confirms, so cancelling leaves the switch and VPN on.
        tbVpnSwitch.setOnClickListener(v -> {
            if (tbVpnSwitch.isChecked()) {
                startVPN();
                toggleMenu(null);
            } else {
                tbVpnSwitch.setChecked(true);       // revert user set
                ask(R.string.vpn_alert, R.string.close_vpn, R.string.ok, () -> {
                    tbVpnSwitch.setChecked(false);
                    m_vpnService.stopVPN();
                    toggleMenu(null);
                });
            }
        });

        // Creates the first tab. registerForContextMenu below needs curWV() to exist.
        initializeUI();       // init cookie and create webview

        registerForContextMenu(curWV());

        // Set last, so key handlers, onBackPressed and startVPN treat the UI as usable only after
        // every view is wired.
        m_bUiReady = true;
    }

    /**
     * Returns true only when the menu was visible and is now hidden. Back handling and toggleMenu
     * use that result to decide whether the key was consumed.
     */
    private boolean hideMenuBar() {
        if (vHomeMenu.isShown()) {
            vHomeMenu.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Clearing focus first stops whatever held focus from staying highlighted under the menu.
     */
    public void showMenuBar() {
        View v = getCurrentFocus();
        if (v != null) {
            // reset focus position to avoid menu entry remains blink
            v.clearFocus();
        }
        vHomeMenu.setVisibility(View.VISIBLE);
    }

    /**
     * True when the system configuration reports night mode. This is compared with m_bNightMode,
     * captured in onCreate.
     */
    private boolean isNightMode() {
        return (getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Theme 0 follows the system, so a day/night change recreates the activity. Any other theme
     * ignores the change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if ((Util.m_nTheme == 0) && (m_bNightMode != isNightMode())) {
            recreate();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Throws if m_nCurWebView is -1 or out of range, so callers check m_bUiReady or the list size
     * first.
     */
    protected static MyWebView curWV() {
        return m_alWebView.get(m_nCurWebView);
    }

    /**
     * Opens a tab. With a URL it loads it. With null it shows a blank tab with an empty title, the
     * large search box focused and the keyboard requested.
     */
    private void createWebView(final String url) {
        createWebView(true);
        if (url != null) {
            setURL(url);
            loadPage(curWV(), url);
        } else {
            setTitle("");
            setURL("");
            switchSearchView(true, "");
            m_imm.showSoftInput(metUrl, InputMethodManager.SHOW_IMPLICIT);
            metUrl.requestFocus();
        }
    }

    /**
     * The view is added to the layout only for the very first tab. Later tabs get attached when
     * setNewCurWebView removes the old current view and adds the new one in its place. The new tab
     * is appended, made current and counted in the tab badge.
     */
    protected MyWebView createWebView(boolean isMain) {
        MyWebView wv = new MyWebView(m_appContext);
        wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        if (m_alWebView.size() == 0) {
            RelativeLayout vg = findViewById(R.id.rlWebViewGroup);
            vg.addView(wv);
        }

        wv.m_bMain = true;
        wv.setBackgroundColor(Color.rgb(248, 248, 248));
        wv.setParentActivity(this);

        m_alWebView.add(wv);
        int count = m_alWebView.size();
        // count-1 is the new tab's index. With a single tab setNewCurWebView returns 0 without
        // touching views.
        m_nCurWebView = setNewCurWebView(count - 1);
        setTabNum(count);

        return wv;
    }

    /**
     * Returns the index that should become current after removal. Out-of-range input changes
     * nothing, and a lone tab is never removed: it returns 0. Example with 3 tabs: deleting
     * current tab 2 switches to 1 first. Deleting current tab 0 attaches tab 1's view but keeps
     * index 0, which points to that tab after the removal shifts it down. Deleting tab 0 while tab
     * 2 is current moves the index to 1.
     */
    protected static int deleteWebView(final int which) {
        int count = m_alWebView.size();
        if (which >= count) {
            return m_nCurWebView;
        }
        if (count < 2) {
            return m_nCurWebView = 0;
        }
        if (m_nCurWebView == which) {
            if (which == --count) {
                m_nCurWebView = setNewCurWebView(which - 1);
            } else {
                setNewCurWebView(which + 1);
            }
        } else if (m_nCurWebView > which) {
            --m_nCurWebView;
        }

        // The view is destroyed before it is removed, and the index bookkeeping above is already
        // done, so curWV() stays valid throughout.
        m_alWebView.get(which).destroy();
        m_alWebView.remove(which);

        setTabNum(m_alWebView.size());
        return m_nCurWebView;
    }

    /**
     * The close button appears only when there is more than one tab, which matches deleteWebView
     * refusing to remove the last one.
     */
    private static void setTabNum(int num) {
        tvTab.setText(String.valueOf(num));
        btnClose.setVisibility(num > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Activates a tab by swapping its view into the current one's parent and returns the resulting
     * index. An empty list gives -1, and one tab gives 0 with only the flag set. Requests past the
     * end are clamped to the last tab, and asking for the current tab changes nothing. Callers
     * must store the return value in m_nCurWebView.
     */
    protected static int setNewCurWebView(final int whichNewWebView) {
        int length = m_alWebView.size();
        if (length == 0) {
            return -1;
        } else if (length == 1) {
            m_alWebView.get(0).m_bCurrent = true;
            return 0;
        }

        int newCurWebView = whichNewWebView;
        if (newCurWebView >= length) {
            newCurWebView = length - 1;
        }
        if (newCurWebView == m_nCurWebView) {
            return m_nCurWebView;
        }

        // The old tab is paused and detached before the new one is attached. Both are read before
        // any list change, so curWV() still names the old tab here.
        MyWebView newWebView = m_alWebView.get(newCurWebView);
        MyWebView oldWebView = curWV();
        oldWebView.onPause();

        ViewGroup vg = (ViewGroup)oldWebView.getParent();
        vg.removeView(oldWebView);
        vg.addView(newWebView);

        oldWebView.m_bCurrent = false;
        newWebView.m_bCurrent = true; // new WebView is always "current"
        // Swipe refresh is turned off on every switch. swipeRefresh(true) turns it back on once
        // the new page allows it.
        srlWebView.setEnabled(false);

        return newCurWebView;
    }

    /**
     * Lets a web view open multiple windows only when flag is set and the view is a main one.
     */
    static void setSupportMW(boolean flag) {
        for (int i = m_alWebView.size() - 1; i >= 0; --i) {
            MyWebView wv = m_alWebView.get(i);
            wv.getSettings().setSupportMultipleWindows(flag && wv.m_bMain);
        }
    }

    void hideInput() {
        hideInput(metUrl);
    }
    private void hideInput(final EditText et) {
        m_imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }
    private void hideInput(final EditText edittext1, final EditText edittext2) {
        hideInput(edittext1);
        hideInput(edittext2);
    }

    /**
     * Does nothing unless the swipe refresh preference is on. Enabling also shows the search bar,
     * and the actual re-enable is delayed 800 ms through MSG_ESR. Disabling applies at once and
     * clears m_bSwipeRefreshEnabled, so a pending MSG_ESR sees false and leaves the layout
     * disabled.
     */
    public void swipeRefresh(boolean enable) {
        if (!m_bSwipeRefresh) {
            return;
        }

        m_bSwipeRefreshEnabled = enable;
        if (srlWebView.isEnabled() == enable) {
            return;
        }
        if (enable) {
            showSearchView(true);
        }

        if (enable) {
            sendMsg(MSG_ESR, 800);
        } else {
            srlWebView.setEnabled(false);
        }
    }

    private static void setURL(String url) {
        if (url == null) {
            url = "";
        }
        metUrl.setText(url);

        int i = url.indexOf("://");
        if (i > 0) {
            url = url.substring(i + 3); // let's hide "http(s)://" since it is not useful here
        }
        if (url.startsWith("www.")) {   // let's hide "www." too
            url = url.substring(4);
        }
        etUrlSmall.setText(url);
    }

    // switch large/small search view
    protected static void switchSearchView(boolean large, String url) {
        // Exactly one of the small and large boxes is visible. A null url keeps the current text.
        vSearchSmall.setVisibility(large ? View.GONE : View.VISIBLE);
        vSearchLarge.setVisibility(large ? View.VISIBLE : View.GONE);
        if (url != null) {
            setURL(url);
        }
    }
    /**
     * Shows or hides the whole search bar, both small and large boxes together.
     */
    static void showSearchView(boolean flag) {
        vSearch.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    // ======== load url methods ========
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private boolean sendQuery() {
        String url = getText(metUrl);
        if (url.length() == 0) {
            return false;
        }

        if (P_URL.matcher(url).matches()) {
            if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("ftp://")) {
                url = "http://" + url;
            }
        } else {
            try {
                url = "http://www.google.com/search?q=" + URLEncoder.encode(url, "utf-8");
            } catch (UnsupportedEncodingException uee) {
            }
        }

        hideInput();

        loadPage(curWV(), url);
        return true;
    }

    /**
     * Shows the cancel button as the loading indicator, records the URL on the view, then loads
     * it. Any exception is swallowed, so a failed load leaves the cancel button visible until
     * cancelQuery or page events reset it.
     */
    private void loadPage(final MyWebView wv, final String url) {
        try {
            setCancelBtn(true);
            wv.setCurrentUrl(url);
            wv.loadUrl(url);
        } catch (Exception e) {
        }
    }

    /**
     * Cancel and refresh are mutually exclusive: cancel while a page loads, refresh otherwise.
     * onKeyDown reads cancel's visibility as the loading flag.
     */
    protected static void setCancelBtn(boolean flag) {
        ibCancelSmall.setVisibility(flag ? View.VISIBLE : View.GONE);
        ibRefresh.setVisibility(flag ? View.GONE : View.VISIBLE);
    }

    // ======================= Update ==========================
    public UpdateService m_us = null;
    /**
     * Both actions that arrive before the update service is bound are replayed here. showUI sets
     * m_nShowUI to 2 for the deferred notify, and a FAILED status sets m_bSearchFailed for the
     * deferred fallback.
     */
    private ServiceConnection m_upgConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            m_us = null;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            m_us = ((UpdateService.MyBinder)service).getService();

            if (m_nShowUI == 2) {   // after clicked notify but service not available
                m_us.doNotify(-2);
            }
            if (m_bSearchFailed) {         // search failure happened before service available
                onSearchFailed();
            }
        }
    };

    /**
     * Starts a check only if one is not already running.
     */
    private void startUpdate(boolean manual) {
        if (!m_us.isRun()) {
            m_us.startUpdate(manual);
        }
    }

    /**
     * From the menu. It tells the user if a check is already running, otherwise starts one. Both
     * paths need m_us to be bound.
     */
    private void startManualUpdate() {
        hideMenuBar();

        if (m_us.isRun()) {
            alert(R.string.checking_upgrade);
        } else {
            startUpdate(false);
        }
    }

    /**
     * Clears the pending flag first, so a later onServiceConnected does not run it again. If the
     * update service is idle, it asks the fallback update path using the native reply from Proxy.
     * The app exits either way: straight away on success, or after an OK on the connection-failed
     * alert.
     */
    private void onSearchFailed() {
        m_bSearchFailed = false;
        if (m_us.isRun()) {
            return;
        }

        // fallback server
        m_us.startFallbackUpdate(Proxy.NativeGetUpdateReply(), bResult -> {
            if (bResult) {
                exitApp();
            } else {
                alert(R.string.conn_failed, () -> exitApp());
            }
        });
    }

    // ========================= Bookmark & History List =================================
    private static final String DOT = " ......";
    private PopupWindow pwBookmark, pwHistory;
    private HistoryAdapter haHistory, haBookmark;
    private TextView     m_tvTitle;

    /**
     * Multi-select import of bookmarks from other installed builds. The newest version is
     * pre-checked, and sel stays index-aligned with m_alAppVer, which getAppVers sorted.
     */
    private void importBookmark() {
        final String[] apps = getAppVers();
        if (apps == null) {
            return;       // no appropriate old version to import
        }

        int len = m_alAppVer.size();
        final boolean[] sel = new boolean[len];
        sel[0] = true;
        new Builder(this)  // dialog theme
                .setTitle(R.string.import_bookmark)
                .setCancelable(m_bTV)
                .setMultiChoiceItems(apps, sel,
                        (dialog, which, isChecked) -> sel[which] = isChecked)
                .setPositiveButton(R.string.ok, (dialoginterface, i) -> importBookmark(sel))
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Returns at once if nothing is checked. Otherwise it reads bookmarks from every checked
     * package on a worker thread into one map, so duplicates across packages collapse by key. It
     * stores them in a single call, reports on the UI thread and closes the progress dialog.
     */
    private void importBookmark(final boolean[] bSel) {
        int len = bSel.length;
        boolean allUnchecked = true;
        for (int i = 0; i < len; ++i) {
            if (bSel[i]) {
                allUnchecked = false;
                break;
            }
        }
        if (allUnchecked) {
            return;
        }

        final ProgressDialog ad = ProgressDialog.show(this, null, getString(R.string.importing_bookmark), false, false, null);
        new Thread(() -> {
            DataClient dc = new DataClient(LaunchPad.this);
            HashMap<String, String> bookmark = new HashMap<>();
            // bSel and m_alAppVer share indexes, so i picks the same package the user saw at
            // position i.
            for (int i = len - 1; i >= 0; --i) {
                if (bSel[i]) {  // chosen one
                    String pkg = (String)m_alAppVer.get(i)[1];
                    dc.getBookmark(pkg, bookmark);
                }
            }
            if (bookmark.size() > 0) {
                m_db.addBookmark(bookmark);
            }
            showImported();
            ad.dismiss();
        }).start();
    }

    private void showImported() {
        runOnUiThread(() -> alert(R.string.imported));
    }

    /**
     * Single-choice import of settings. m_nSel starts at 0 to match the pre-selected first row and
     * is updated on each tap.
     */
    private void importSettings() {
        final String[] apps = getAppVers();
        if (apps == null) {
            return;       // no appropriate old version to import
        }

        m_nSel = 0;
        new Builder(this)  // dialog theme
                .setTitle(R.string.import_settings)
                .setCancelable(m_bTV)
                .setSingleChoiceItems(apps, 0, (dialog, which) -> m_nSel = which)
                .setPositiveButton(R.string.ok, (dialoginterface, i) -> importSettings(m_nSel))
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * r is a bit result from DataClient.getSettings. Bit 0 means basic options were imported, and
     * any value above 1 means VPN rules changed. For r = 3 both the options refresh and the
     * blacklist reset run.
     */
    private void importSettings(final int nSel) {
        new Thread(() -> {
            DataClient dc = new DataClient(LaunchPad.this);
            String pkg = (String)m_alAppVer.get(nSel)[1];
            int r = dc.getSettings(LaunchPad.this, pkg);
            if ((r & 1) > 0) {    // basic
                // Options are re-read on the UI thread with bNoTheme = true. New theme settings
                // only take effect through a later checkOptions(false).
                runOnUiThread(() -> checkOptions(true));    // just apply theme
            }
            if (r > 1) {  // vpn rules
                setBlackList();    // reset VPN blacklist
            }
            showImported();
        }).start();
    }

    /**
     * Collects other installed, non-system builds whose label starts with this app's name,
     * excluding this version and any whose parsed version is 1.3 or less. Entries are {Float
     * version, packageName}, sorted newest first, and the version strings become the dialog rows.
     * If none qualify it alerts and returns null, so callers just return.
     */
    private String[] getAppVers() {
        String myAppName = Util.getAppName(getString(R.string.app_name));
        PackageManager pm = m_appContext.getPackageManager();
        List<PackageInfo> pkgList = pm.getInstalledPackages(0);
        m_alAppVer = new ArrayList<>();
        for (int i = pkgList.size() - 1; i >= 0; --i) {
            PackageInfo info = pkgList.get(i);
            ApplicationInfo appInfo = info.applicationInfo;
            // Either system flag excludes the package, including updated system apps.
            if ((appInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) > 0) {
                continue; // ignore system app
            }
            String label = appInfo.loadLabel(pm).toString();
            if (!label.startsWith(myAppName)) {
                continue;
            }
            if (Util.m_sAppVer.equals(info.versionName)) {
                continue;   // exclude myself
            }
            Float f = UpdateService.getFloat(info.versionName);    // 0 for no plain version number
            if (f > 1.3f) {    // only versions above 1.3
                m_alAppVer.add(new Object[] {f, info.packageName});
            }
        }

        int len = m_alAppVer.size();
        if (len == 0) {
            alert(R.string.no_import_version);
            return null;    // no profile found
        }

        // Descending by version. For 2.1 and 1.8, fv = 1.8 - 2.1 < 0, so it returns -1 and 2.1
        // comes first.
        Collections.sort(m_alAppVer, (o1, o2) -> {
            float fv = (float)o2[0] - (float)o1[0];
            return fv > 0 ? 1 : -1;
        });

        String[] apps = new String[len];
        for (int i = 0; i < len; ++i) {
            apps[i] = String.valueOf(m_alAppVer.get(i)[0]);
        }
        return apps;
    }

    /**
     * m_nSort 0 keeps database order and returns false, so callers notify the adapter themselves.
     * Any other value sorts with COMP, which is taken to refresh the list since bookmarkNotify
     * then skips notifyDataSetChanged.
     */
    private boolean doSort() {
        if (m_nSort > 0) {
            haBookmark.sort(COMP);
            return true;
        }
        return false;
    }

    private void bookmarkNotify() {
        if (!doSort()) {
            haBookmark.notifyDataSetChanged();
        }
        setBookmarkTitle();
    }

    private void historyNotify() {
        haHistory.notifyDataSetChanged();
        setHistoryTitle();
    }

    /**
     * Full-screen bookmark popup. m_tvTitle is shared with the history popup, so each title setter
     * updates whichever popup was built last. Tapping the title opens the sort menu, and focus
     * toggles it bold for TV navigation.
     */
    private void mgrBookmarkList(List<Bookmark> list) {
        haBookmark = new HistoryAdapter(LaunchPad.this, list);
        View tView = LayoutInflater.from(this).inflate(R.layout.bookmark, null);
        m_tvTitle = tView.findViewById(R.id.tvTitle);
        m_tvTitle.setOnClickListener(v -> showSortMenu());
        m_tvTitle.setOnFocusChangeListener((v, flag) -> m_tvTitle.setTypeface(Typeface.defaultFromStyle(flag ? Typeface.BOLD : Typeface.NORMAL)));

        final ListView lv = tView.findViewById(R.id.lvList);
        lv.setAdapter(haBookmark);
        lv.setOnItemClickListener(bookmarkClickListener);
        MyLinearLayout molLayout = tView.findViewById(R.id.llBookmark);
        // Up and down keys the layout intercepts jump the list to its first or last item.
        molLayout.setOnDispatchKeyListener(up -> {
            // force up/down to jump to the top/bottom item in bookmark list
            lv.setSelection(up ? 0 : haBookmark.getCount() - 1);
            lv.requestFocus();
        });

        // Long-clicking clear jumps to the top, exit jumps to the bottom, and add-bookmark opens
        // the sort menu instead.
        View.OnLongClickListener olcl = view -> {   // long click on button -> move cursor to top/tail
            int id = view.getId();
            if (id == R.id.btnAddBookmark2) {
                showSortMenu();
            } else {
                lv.setSelection(id == R.id.btnClearBookmark ? 0 : haBookmark.getCount() - 1);
                lv.requestFocus();
            }
            return true;
        };

        tView.findViewById(R.id.btnClearBookmark).setOnLongClickListener(olcl);
        tView.findViewById(R.id.btnAddBookmark2).setOnLongClickListener(olcl);
        tView.findViewById(R.id.btnExitBookmark).setOnLongClickListener(olcl);

        setBookmarkTitle();
        // Focusable full-screen popup over the current tab. exitBookmark dismisses it and drops
        // the adapter.
        pwBookmark = new PopupWindow(tView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        pwBookmark.showAtLocation(curWV(), Gravity.NO_GRAVITY, 0, 0);
        lv.requestFocus();
    }

    private void setBookmarkTitle() {
        m_tvTitle.setText(getString(R.string.bookmark) + " (" + haBookmark.getCount() + ")");
    }

    /**
     * Order matches m_nSort - 1: title ascending, title descending, URL ascending, URL descending.
     */
    private static final int[] MENU_SORT = {R.string.title_asc, R.string.title_desc, R.string.url_asc, R.string.url_desc};

    /**
     * Marks the active order with " *". Choosing the active order again does not re-sort.
     */
    private void showSortMenu() {
        String items[] = new String[4];
        for (int i = 0; i < 4; ++i) {
            items[i] = getString(MENU_SORT[i]);
            if (m_nSort == (i + 1)) {
                items[i] += " *";
            }
        }

        AlertDialog ad = new Builder(this)
                .setTitle(R.string.sort)
                .setItems(items, (dialog, which) -> {
                    int nextSort = which + 1;
                    if (nextSort != m_nSort) {
                        m_nSort = nextSort;
                        doSort();
                    }
                }).setNegativeButton(R.string.cancel, null)
                .show();
        ad.getWindow().setDimAmount(0.2f);     // dim
    }

    /**
     * m_nSort 3 and 4 compare URLs, and 1 and 2 compare titles with Util.COLL. Even values negate
     * the result for descending order. For m_nSort = 4, "b" vs "a" compares to positive, 4 & 1 is
     * 0, so it becomes negative and "b" comes first.
     */
    private final Comparator<HisBkBase> COMP = (h1, h2) -> {
        int fc;
        if (this.m_nSort > 2) {
            fc = h1.getUrl().compareTo(h2.getUrl());
        } else {
            fc = Util.COLL.compare(h1.getTitle(), h2.getTitle());
        }
        if ((this.m_nSort & 1) <= 0) {
            fc = -fc;
        }
        return fc;
    };

    /**
     * Same layout as mgrBookmarkList without sorting. The list always appears in the order the
     * database returns.
     */
    private void popHistoryList(List<History> list) {
        haHistory = new HistoryAdapter(LaunchPad.this, list);
        View tView = LayoutInflater.from(this).inflate(R.layout.history, null);
        m_tvTitle = tView.findViewById(R.id.tvTitle);
        final ListView lv = tView.findViewById(R.id.lvList);
        lv.setAdapter(haHistory);
        lv.setOnItemClickListener(historyClickListener);
        MyLinearLayout molLayout = tView.findViewById(R.id.llHistory);
        molLayout.setOnDispatchKeyListener(up -> {
            // force up/down to jump to the head/tail item in history list
            lv.setSelection(up ? 0 : haHistory.getCount() - 1);
            lv.requestFocus();
        });

        View.OnLongClickListener olcl = view -> {   // long click on button -> move cursor to top/tail
            lv.setSelection(view.getId() == R.id.btnClearHistory ? 0 : haHistory.getCount() - 1);
            lv.requestFocus();
            return true;
        };

        tView.findViewById(R.id.btnClearHistory).setOnLongClickListener(olcl);
        tView.findViewById(R.id.btnExitHistory).setOnLongClickListener(olcl);
        setHistoryTitle();

        pwHistory = new PopupWindow(tView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        pwHistory.showAtLocation(curWV(), Gravity.NO_GRAVITY, 0, 0);
    }

    private void setHistoryTitle() {
        m_tvTitle.setText(getString(R.string.history) + " (" + haHistory.getCount() + ")");
    }

    /**
     * Tapping a bookmark offers browse, which closes the popup and loads it in the current tab,
     * delete from both the database and the adapter, or edit. The message shows the title above
     * the URL, or just the URL when the title is empty.
     */
    AdapterView.OnItemClickListener bookmarkClickListener = (parent, view, position, id) -> {
        final Bookmark toUse = (Bookmark) parent.getItemAtPosition(position);
        final String title = toUse.getTitle();
        final String url = toUse.getUrl();

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        String msg = title.length() > 0 ? title + "\n\n" + url : url;

        ab.setMessage(msg)
                .setPositiveButton(R.string.browse, (dialog, i) -> {
                    pwBookmark.dismiss();
                    loadPage(curWV(), url);
                })
                .setNeutralButton(R.string.delete, (dialog, which) -> {
                    m_db.deleteBookmark(url);
                    haBookmark.remove(toUse);
                    bookmarkNotify();
                })
                .setNegativeButton(R.string.edit, (dialog, which) -> editBookmark(toUse)).show();
    };

    /**
     * Edits a bookmark. An invalid URL shows a toast and leaves everything unchanged. Saving with
     * identical fields skips the database.
     */
    public void editBookmark(final Bookmark bookmark) {
        View tView = LayoutInflater.from(this).inflate(R.layout.addbookmark, null);
        final EditText etTitle = tView.findViewById(R.id.etTitle);
        final EditText etUrl   = tView.findViewById(R.id.etUrl);
        final String title = bookmark.getTitle();
        final String url   = bookmark.getUrl();
        etTitle.setText(title);
        etUrl.setText(url);

        new Builder(this)
                .setView(tView)
                .setTitle(R.string.editbookmark)
                .setCancelable(m_bTV)
                .setNegativeButton(R.string.cancel, (d, i) -> hideInput(etTitle, etUrl))
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    hideInput(etTitle, etUrl);
                    String newTitle = getText(etTitle);
                    String newUrl   = getText(etUrl);
                    if (!checkUrl(newUrl)) {
                        return;
                    }
                    if (newTitle.equals(title) && newUrl.equals(url)) {
                        return;  // nothing changed
                    }

                    // The database row is found by the old URL. A title-only edit updates the
                    // object in place. A URL change replaces it in the adapter, which then
                    // re-sorts or refreshes through bookmarkNotify.
                    m_db.updateBookmark(newTitle, newUrl, url);
                    if (newUrl.equals(url)) {       // only title changed
                        bookmark.setTitle(newTitle);
                    } else {
                        haBookmark.remove(bookmark);
                        haBookmark.update(new Bookmark(newTitle, newUrl));
                    }
                    bookmarkNotify();
                }).show();
    }

    private boolean checkUrl(final String url) {
        if (Util.validURL(url)) {
            return true;
        } else {
            Util.toast(R.string.invalid_url);
            return false;
        }
    }

    /**
     * History entry dialog titled with the visit time from SDF. Browse closes the history popup
     * before loading. Delete removes by URL from the database and the adapter.
     */
    AdapterView.OnItemClickListener historyClickListener = (parent, view, position, id) -> {
        History toUse = (History)parent.getItemAtPosition(position);
        final String title = toUse.getTitle();
        final String url = toUse.getUrl();

        Builder ab = new AlertDialog.Builder(this)
            .setTitle(SDF.format(toUse.getDate()));
        String msg = title.length() > 0 ? title + "\n\n" + url : url;

        ab.setMessage(msg)
            .setPositiveButton(R.string.browse, (dialog, i) -> {
                exitHistory(null);
                loadPage(curWV(), url);
            })
            .setNeutralButton(R.string.delete, (dialog, which) -> {
                m_db.deleteHistory(url);
                haHistory.remove(toUse);
                historyNotify();
            })
            .setNegativeButton(R.string.back, null).show();
    };

    /**
     * The confirm step is skipped when the list is already empty, so nothing happens.
     */
    public void clearHistory(View view) {
        if (!haHistory.isEmpty()) {
            ask(R.string.clear, () -> clearHistory());
        }
    }
    private void clearHistory() {
        m_db.deleteAllHistory();
        haHistory.removeAll();
        historyNotify();
    }

    /**
     * MENU_MORE ends with the log entry, which showMenu leaves off the list. MENU_LOG is its
     * submenu.
     */
    private static final int[] MENU_MORE = {R.string.check_upgrade, R.string.import_settings, R.string.import_bookmark,
            R.string.help, R.string.about, R.string.log};
    private static final int[] MENU_LOG = {R.string.clear_log, R.string.upload_log};
    /**
     * Builds the item labels from string ids, one fewer for MENU_MORE. Indexes stay aligned with
     * the menu array, so selectMenu can read menu[which].
     */
    private void showMenu(int[] menu, String title) {
        int len = menu.length;
        if (menu == MENU_MORE) {
            --len;
        }
        String[] astr = new String[len];
        for (--len; len >= 0; --len) {
            astr[len] = getString(menu[len]);
        }

        new Builder(this)
                .setItems(astr, (dialog, which) -> selectMenu(menu, which))
                .setTitle(title == null ? getString(R.string.select) : title)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Dispatches by string id, not by position. Every path except opening the log submenu ends by
     * hiding the home menu bar.
     */
    private void selectMenu(int[] menu, int which) {
        int selected = menu[which];

        if (menu == MENU_MORE) {
            if (selected == R.string.import_bookmark) {
                // Imports start 20 ms later through the handler, after this dialog's click
                // callback has returned.
                delayExe(this::importBookmark, 20);
            } else if (selected == R.string.import_settings) {
                delayExe(this::importSettings, 20);
            } else if (selected == R.string.help) {
                startActivity(new Intent(this, HelpActivity.class));
            } else if (selected == R.string.check_upgrade) {
                startManualUpdate();
            } else if (selected == R.string.about) {
                showAbout();
            } else if (selected == R.string.log) {
                showMenu(MENU_LOG, null);
                return;
            }
        }

        hideMenuBar();
    }

    /**
     * Shows version, device model, hardware, OS release, proxy address and port, and the WebView
     * engine version. A null engine version becomes empty.
     */
    private void showAbout() {
        // check & show vpn local IP
        String localInfo = getLocalIP() + ":" + ProxyUtils.LOCAL_PROXY_PORT;

        // check WebView engine
        String wv = WebViewVersionChecker.getWebViewVer();
        if (wv == null) {
            wv = "";
        }

        new Builder(this)
                .setTitle(R.string.app_label)
                .setIcon(Util.V5P ? R.mipmap.ic_launcher_round : R.drawable.ic_launcher)
                .setMessage(String.format(getString(R.string.about_info), Util.m_sAppVer, Build.MODEL,
                        Build.HARDWARE, Build.VERSION.RELEASE, localInfo, wv))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Uploads each non-empty name in filesDir/tombstones on its own thread, and deletes the file
     * and toasts on the UI thread only when the upload succeeds. File.list returns null when the
     * directory does not exist, so requireNonNull throws then. If no names are counted, it alerts
     * that there is no log.
     */
    private void uploadLog() {
        // find and upload
        String dir = getFilesDir() + "/tombstones";
        String astrFile[] = new File(dir).list();
        Objects.requireNonNull(astrFile);
        int total = 0;
        for (String fname : astrFile) {
            if (fname.isEmpty()) {
                continue;
            }
            ++total;
            new Thread(() -> {
                File fTomb = new File(dir + "/" + fname);
                if (Tun.uploadDump(fTomb)) {
                    runOnUiThread(() -> Util.toast("upload " + fname, true));
                    fTomb.delete();
                }
            }).start();
        } // for

        if (total == 0) {
            alert(R.string.no_log);
        }
    }

    public void addBookmark2(View view) {
        addBookmark(false);
    }
    public void addBookmark(View view) {
        hideMenuBar();
        addBookmark(true);
    }
    private void addBookmark(boolean isCurrent) {
        View tView = LayoutInflater.from(this).inflate(R.layout.addbookmark, null);
        final EditText etTitle = tView.findViewById(R.id.etTitle);
        final EditText etUrl   = tView.findViewById(R.id.etUrl);
        etTitle.setText(isCurrent ? curWV().m_sCurTitle : "");
        etUrl.setText(isCurrent ? curWV().m_sCurUrl : "http://");

        new Builder(this)
                .setView(tView)
                .setTitle(R.string.addbookmark)
                .setCancelable(m_bTV)
                .setNegativeButton(R.string.cancel, (d, i) -> hideInput(etTitle, etUrl))
                .setPositiveButton(R.string.save, (d, which) -> {
                    hideInput(etTitle, etUrl);
                    String url = getText(etUrl);
                    if (!checkUrl(url)) {
                        return;
                    }
                    String title = getText(etTitle);
                    m_db.addBookmark(title, url);
                    if (!isCurrent) {
                        haBookmark.update(new Bookmark(title, url));
                        bookmarkNotify();
                    }
                }).show();
    }

    // ======================= Save =======================
    private static final String FB_FILE = "fg_feedback.txt";
    private AlertDialog m_adDownload;

    /**
     * OK on the confirm dialog saves the feedback, asking for permission if needed.
     */
    private void askSave(final String msg) {
        ask(msg, () -> saveFeedback(true));
    }

    /**
     * If storage permission is still needed, a request with code 134 goes out only when bAsk is
     * true. onRequestPermissionsResult calls back with bAsk false, so a denied request is not
     * asked again. Otherwise the file name is FB_FILE with each "." replaced by a timestamp.
     */
    private void saveFeedback(boolean bAsk) {
        if (m_us.needSP()) {
            if (bAsk) {
                requestPermissions(Util.P_WRITE, 134);
            }
        } else {
            String destFileName = FB_FILE.replace(".", Util.getTimestamp());
            if (m_us.copyToDownload(m_sFeedback, destFileName, true)) {
                alert(getString(R.string.feedback_save) + ":\n/sdcard/Download/" + destFileName);
            }
        }
    }

    // ======================= Permission =======================
    protected boolean checkDownloadPermission() {
        // Returns false and starts a request with code 133 when the write permission is missing
        // and Util.V6_9 holds. A rationale dialog comes first if the system says one should be
        // shown. Callers keep their action in m_rPendingDownload for onRequestPermissionsResult.
        if (Util.V6_9 && (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)) {
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                explainPermissionForDownload(() -> androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, 133));
            } else {
                androidx.core.app.ActivityCompat.requestPermissions(this, Util.P_WRITE, 133);
            }
            return false;
        }
        return true;
    }

    private void explainPermissionForDownload(final Runnable runnable) {
        new Builder(this)
                .setTitle(R.string.request_for_permission)
                .setMessage(R.string.download_permission_explain)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> runnable.run())
                .show();
    }

    private void explainDownloadCantStart() {
        new Builder(this)
                .setTitle(R.string.download_no_permit)
                .setMessage(R.string.download_permission_explain)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    // ======================= Service =======================
    private FgVpnService m_vpnService;

    /**
     * Shows the VPN-exceptions notice at most once. The "alert" preference is written before the
     * dialog appears, so a crash or kill still counts as shown. Both buttons continue to showUI,
     * and the neutral one also opens the rule editor. Returns false with no dialog when already
     * shown or Util.V5P is false.
     */
    private boolean showVPNListAlert() {
        if (!Util.V5P || getSPBool("alert", false)) {
            return false;
        }

        SharedPreferences.Editor edit = m_sp.edit();
        edit.putBoolean("alert", true);
        edit.apply();

        new Builder(this)
                .setTitle(R.string.alert)
                .setCancelable(false)
                .setMessage(getString(R.string.vpn_set_alert))
                .setNeutralButton(R.string.vpn_set_exceptions, (dialog, which) -> {
                    showUI(false);
                    editVpnRule(null);
                })
                .setNegativeButton(R.string.close, (dialogInterface, i) -> showUI(false))
                .show();
        return true;
    }

    /**
     * Binds the VPN and update services. Their connections drive startup through
     * onServiceAvailable and m_upgConn. SyncService is started, not bound.
     */
    private void startServices() {
        Intent it = new Intent(this, FgVpnService.class);
        bindService(it, m_VpnConn, Context.BIND_AUTO_CREATE);

        it = new Intent(this, UpdateService.class);
        bindService(it, m_upgConn, Context.BIND_AUTO_CREATE);
        startService(new Intent(this, SyncService.class));
    }

    /**
     * Unbinds a service only if it connected, then nulls the connection so a second call does
     * nothing. DownloadService is stopped unconditionally.
     */
    private void endServices() {
        stopService(new Intent(this, DownloadService.class));

        if (m_upgConn != null) {
            if (m_us != null) {
                unbindService(m_upgConn);
            }
            m_upgConn = null;
        }
        if (m_VpnConn != null) {
            if (m_vpnService != null) {
                unbindService(m_VpnConn);
            }
            m_VpnConn = null;
        }
    }

    private int m_nSel;
    private ArrayList<Object[]> m_alAppVer;

    /**
     * 0 means not shown yet, 1 means shown with the update notify done, 2 means shown but the
     * notify deferred until the update service connects.
     */
    private int     m_nShowUI = 0;   // 1:shown
    /**
     * Starts the browser UI exactly once. Later calls from the start flow or the VPN status
     * observer return at once. It reads the proxy port from the bound VPN service first, so
     * m_vpnService must be non-null.
     */
    private void showUI(boolean bStart) {
        if (m_nShowUI > 0) {  // startUI has called before:
            return;   // by onCreate or clicking Notify. Just ignore, multi call causes problems
        }

        getProxyPort();        // before create webview
        if (m_us == null) {
            m_nShowUI = 2;          // to be issued after connected
        } else {
            m_nShowUI = 1;
            m_us.doNotify(-2);
            startUpdate(true);            // check new version
        }

        if (bStart)  {
            Util.toast(R.string.vpn_ready);
        }

        // With proxy override, createUI runs when the proxy setter calls back. Otherwise a web
        // view is constructed and discarded, and createUI runs 2 s later.
        if (ProxyUtils.PROXY_OVERRIDE) {
            ProxyUtils.setProxy(() -> createUI());
        } else {
            new MyWebView(m_appContext);
            delayExe(() -> createUI(), 2000);
            if (!bStart) {
                Util.toast(R.string.load_homepage);
            }
        }
    }

    /**
     * Nothing is cleared on disconnect, so m_vpnService keeps its last reference.
     */
    private ServiceConnection m_VpnConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            m_vpnService = ((FgVpnService.LocalBinder)service).getService();
            onServiceAvailable();
        }
    };

    /**
     * Startup state machine driven by the VPN service's LiveData. READY closes the start dialog
     * and tries to start the VPN when the platform allows and the user has not disabled auto-VPN,
     * otherwise it shows the UI. FAILED triggers the fallback update check now or after the update
     * service binds. VPN_On shows the UI with a ready toast.
     */
    private void onServiceAvailable() {
        m_vpnService.getLiveStatus().observe(LaunchPad.this, status -> {
            if (status.equals("READY")) {
                // m_adStart must still be open here. closeStartDialog right after nulls it, so the
                // other branches use only the null-safe close.
                m_adStart.setMessage(getString(R.string.connected));
                closeStartDialog();

                // startVPN returning true means consent is granted or requested. The UI then
                // appears later on VPN_On, and only the first-run notice may show now.
                if (Util.V5P && !getSPBool("sp_notautovpn", false) && startVPN()) {   // may need authorize!
                    showVPNListAlert();
                } else {
                    showUI(false);
                }
            } else if (status.equals("FAILED")) {
                closeStartDialog();
                m_bSearchFailed = true;
                if (m_us != null) {
                    onSearchFailed();
                }
            } else if (status.equals("VPN_On")) {
                closeStartDialog();
                showUI(true);
            }
        });
    }

    /**
     * VpnService.prepare returns a consent intent when the user has not yet allowed this app, or
     * null when consent already exists. The null case calls onActivityResult directly with
     * RESULT_OK, so both paths start the VPN through request code 10. If prepare throws, the
     * switch is reset once the UI exists and false is returned.
     */
    protected boolean startVPN() {
        Intent intent;
        try {
            intent = VpnService.prepare(this);  // maybe need autorize!
        } catch (Exception e) {
            if (m_bUiReady) {
                tbVpnSwitch.setChecked(false);
            }
            alert(R.string.vpn_notavailable);
            return false;
        }

        if (intent != null) {
            startActivityForResult(intent, 10);
        } else {
            onActivityResult(10, RESULT_OK, null);
        }
        return true;
    }

    /**
     * Pushes the exception list from VPNListActivity to the service. It needs m_vpnService bound,
     * and does nothing when Util.V5P is false.
     */
    private void setBlackList() {
        if (Util.V5P) {
            m_vpnService.setBlackList(VPNListActivity.getList(this, true));
        }
    }

    private boolean m_bTV;
    private boolean m_bNightMode;  // system night mode
    private boolean m_bBlankPage;
    private boolean m_bUiReady;    // User Interface ready
    protected static LocalStoreDB m_db;
    private ToggleButton tbVpnSwitch;
    private boolean m_bExit;
    private String m_sFeedback;
    /**
     * Set when the VPN service reports FAILED before the update service is bound. m_upgConn then
     * runs onSearchFailed.
     */
    private boolean m_bSearchFailed;   // search version failed before search service ready
    private TextView tvTitle;      // action bar title
    private SharedPreferences m_sp;
    private boolean m_bSwipeRefresh;
    private boolean m_bSwipeRefreshEnabled;
    private Runnable m_rPendingDownload;

    /**
     * Current bookmark order, 0 to 4. mgrBookmark resets it to 0 each time the popup opens.
     */
    private int     m_nSort = 0;
    /**
     * Back key mode from preferences. Below 2, Back navigates and Menu toggles the menu, and 1
     * additionally never opens the home menu at the root. With 2, both keys only toggle the menu.
     */
    private int     m_nBackKey;        // TV remote BackKey
    /**
     * Times of the last and second-to-last D-pad key down, in Util.rnow units. dispatchKeyEvent
     * uses them to detect two-key chords.
     */
    private long    m_lLastKeyTime;
    private long    m_lLastKeyTime2;
    private int     m_nLastKeyCode;

    /**
     * Sets up the action bar title, proxy preferences, and the start and exit dialogs, then binds
     * the services. A restored instance waits 2 s before binding.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_appContext = getApplicationContext();
        m_imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        m_sp = ((MyApp)getApplication()).m_sp;
        if (m_db == null) {
            m_db = new LocalStoreDB(m_appContext);
        }
        m_bNightMode = isNightMode();
        // The custom title view replaces the default action bar content. Tapping it returns to the
        // normal tab view, and long-pressing lists all tabs.
        androidx.appcompat.app.ActionBar action = getSupportActionBar();
        action.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        action.setCustomView(R.layout.cc_main_title);
        View av = action.getCustomView();
        tvTitle = av.findViewById(R.id.tvTitle);
        btnClose = av.findViewById(R.id.btnClose);
        if (!Util.V5P) {
            btnClose.setTextSize(22);
        }
        tvTitle.setLineSpacing(-Util.dp2px(this, Util.V9P ? 5 : 1), 1);
        Toolbar tbr = (Toolbar)av.getParent();
        tbr.setPadding(0, 0, 0, 0);
        tbr.setContentInsetsAbsolute(10, 0);
        av.setOnClickListener(v -> {
            hideMenuBar();
            normalTab();
        });
        av.setOnLongClickListener(v -> {allTab(); return true;});
        setTitle(getString(R.string.app_name));
        if (Util.V71P) {
            setupShortcuts();
        }
        getProxy();

        // The start dialog stays up until the VPN service reports a status. Its Exit button quits
        // the app.
        m_adStart = new ProgressDialog(this);
        m_adStart.setTitle(Util.m_sAppLabel);
        m_adStart.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.exit),
                (dialog, which) -> exitApp());// after timeout, or quit by search service
        m_adStart.setCancelable(m_bTV);
        m_adStart.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        m_adStart.show();
        setDialogText(m_adStart.getWindow().getDecorView());
        // Animates the start message once per second until the dialog is dismissed or nulled. nDot
        // wraps from 8 back to 2, so arg1 stays in 2..7 and substring(0, arg1) never exceeds DOT's
        // 7 characters.
        new Thread(() -> {
            int nDot = 1;
            ProgressDialog ad;
            do {
                if (++nDot == (DOT.length() + 1)) {
                    nDot = 2;
                }
                m_Handler.sendMessage(Message.obtain(null, MSG_START, nDot, 0));
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {}
            } while (((ad = m_adStart) != null) && ad.isShowing());
        }).start();

        m_adExit = new ProgressDialog(this);
        m_adExit.setTitle(Util.m_sAppLabel);
        m_adExit.setMessage(getString(R.string.exiting));

        // When restoring, binding waits 2 s. A fresh launch binds at once.
        if (savedInstanceState != null) {
            delayExe(() -> startServices(), 2000);
        } else {
            startServices();
        }
    }

    private ProgressDialog m_adExit, m_adStart;

    // enlarge the text views of the dialog that are still empty
    private void setDialogText(View v) {
        // Walks the dialog's view tree and sets every TextView that is still empty to 17sp. It
        // runs right after show, before any message is set, so it enlarges the message area and
        // leaves the filled-in title alone.
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for (int i = vg.getChildCount() - 1; i >= 0; --i) {
                setDialogText(vg.getChildAt(i));
            }
        } else if (v instanceof TextView) {
            TextView tv = (TextView)v;
            if (tv.getText().length() == 0) {
                tv.setTextSize(17);
            }
        }
    }

    /**
     * Request codes: 1 settings, 10 VPN consent, 11 VPN rule editor, 6 tab picker. A rejected VPN
     * consent ends the app after the alert.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:    // setup
                checkOptions(false);
                break;

            // Reached both from the consent activity and directly from startVPN when consent
            // already exists.
            case 10:
                if (resultCode == RESULT_OK) {
                    setBlackList();     // resync blacklist as user may edit the list
                    m_vpnService.startVPN();
                } else {
                    alert(R.string.vpn_rejected, () -> exitApp());
                }
                break;

            case 11: // editvr
                if (resultCode == RESULT_OK) {
                    setBlackList();
                }
                break;

            // The tab picker returns "tabaction": "-1" opens a blank tab, any other value is a tab
            // index. A cancelled picker, or a result without an OK, re-activates the current tab
            // so its view resumes.
            case 6:    // TabActivity
                int whichWebView = m_nCurWebView;
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    String wvs = extras.getString("tabaction");
                    if (wvs.equals("-1")) {   // new tab
                        createWebView(null);
                        break;
                    } else {
                        whichWebView = Integer.parseInt(wvs);
                    }
                }
                gotoTab(whichWebView);
                break;
        } // switch
    }  // onActivityResult

    /**
     * Hides the menu, shows the large URL box with its current text kept, and requests the
     * keyboard.
     */
    private void startEditUrl() {
        hideMenuBar();
        switchSearchView(true, null);
        metUrl.requestFocus();
        m_imm.showSoftInput(metUrl, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Registers one dynamic launcher shortcut that starts StartActivity. Only called when
     * Util.V71P holds.
     */
    private void setupShortcuts() {
        ShortcutManager shortMan = getSystemService(ShortcutManager.class);
        List<ShortcutInfo> shorts = new ArrayList<>();
        ShortcutInfo si = new ShortcutInfo.Builder(this, "id")
            .setIntent(new Intent(this, StartActivity.class).setAction(Intent.ACTION_MAIN))
            .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher_round))
            .setShortLabel(Util.m_sAppLabel)
            .setLongLabel(Util.m_sAppLabel)
            .build();
        shorts.add(si);
        shortMan.addDynamicShortcuts(shorts);
    }

    /**
     * Clears cookies before the first tab, ignoring any failure, then creates the home tab and
     * reloads it.
     */
    private void initializeUI() {
        try {
            CookieManager.setAcceptFileSchemeCookies(false);
            CookieManager.getInstance().removeAllCookie();
        } catch (Throwable e) {}
        createWebView(getHomepageUrl());
        curWV().reload();
    }

    /**
     * Proxy preferences are read into ProxyUtils statics in onCreate, before the services bind.
     * The preferred port defaults to 8590.
     */
    private void getProxy() {
        ProxyUtils.PROXY_SERVER = getSPBool("sp_proxyserver", false);
        ProxyUtils.PREFER_PROXY_PORT = getSPInt("sp_proxyport", 8590);
    }

    private void getProxyPort() {
        ProxyUtils.LOCAL_PROXY_PORT = m_vpnService.getProxyPort();
    }

    private boolean getSPBool(final String key, boolean def) {
        return m_sp.getBoolean(key, def);
    }
    /**
     * Integer preferences are stored as strings. A missing key gives def, and a non-numeric value
     * throws NumberFormatException.
     */
    private int getSPInt(final String key, int def) {
        String s = m_sp.getString(key, null);
        return s != null ? Integer.parseInt(s) : def;
    }

    /**
     * bNoTheme true reloads only behaviour options. False also applies a changed theme, recreating
     * only when that flips day/night compared with m_bNightMode.
     */
    private void checkOptions(boolean bNoTheme) {
        m_nBackKey       = getSPInt("sp_backkey", 0);
        m_bBlankPage     = getSPBool("sp_blankpage", false);
        // The assignment happens inside the condition. srlWebView is null before createUI, hence
        // the guard.
        if (!(m_bSwipeRefresh = getSPBool("sp_swiperefresh", false)) && (srlWebView != null)) {
            srlWebView.setEnabled(false);
        }

        if (bNoTheme) {
            return;
        }

        // check and set theme if changed
        int nTheme = getSPInt("sp_theme", 0);
        if (nTheme != Util.m_nTheme) {
            Util.setTheme(nTheme);
            if (m_bNightMode != isNightMode()) { // we only recreate() if mode changed
                recreate();
            }
        }
    }

    /**
     * Lists every tab by title, "new tab" when empty, or title plus URL for error pages. The
     * current tab is prefixed "n: " and the others "n. ": with tab 2 of 3 current, its row reads
     * "2: ..." and the dialog title shows (2/3).
     */
    private void allTab() {
        hideMenuBar();
        int nTab = m_alWebView.size();
        String astrPage[] = new String[nTab];
        for (int i = 0; i < nTab; ++i) {
            String s = getPageTitle(i, false);
            if ((s == null) || (s.length() == 0)) {
                s = getString(R.string.newtab);
            } else if (Util.isNoPage(s)) {
                s += "\n" + m_alWebView.get(i).m_sCurUrl;
            }
            astrPage[i] = (i + 1) + (i == m_nCurWebView ? ": " : ". ") + s;
        }
        new Builder(this)
                .setItems(astrPage, (dialog, no) -> gotoTab(no))
                .setTitle(getString(R.string.opentab) + " (" + (m_nCurWebView + 1) + "/" + nTab + ")")
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Lists the current tab's back/forward history. Picking entry no moves by no - nCurrent. With
     * the current entry at 4 and pick 1, that is goBackOrForward(-3).
     */
    private void allPage() {
        hideMenuBar();
        MyWebView wv = curWV();
        WebBackForwardList bfl = wv.copyBackForwardList();
        int nBack = bfl.getSize();
        int nCurrent = bfl.getCurrentIndex();
        String astrPage[] = new String[nBack];
        for (int i = 0; i < nBack; ++i) {
            WebHistoryItem item = bfl.getItemAtIndex(i);
            String s = item.getTitle();
            if ((s == null) || (s.length() == 0)) {
                s = item.getUrl();
            } else if (Util.isNoPage(s)) {
                s += "\n" + item.getUrl();
            }
            astrPage[i] = (i + 1) + (i == nCurrent ? ": " : ". ") + s;
        }

        new Builder(this)
                .setItems(astrPage, (dialog, no) -> {
                    if (no != nCurrent) {
                        wv.goBackOrForward(no - nCurrent);
                    }
                })
                .setTitle(getString(R.string.openpage) + " (" + (nCurrent + 1) + "/" + nBack + ")")
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Returns the title, or the URL when the title is null or blank. bSnapShot picks the snapshot
     * fields captured for the tab picker.
     */
    public static String getPageTitle(int nWebView, boolean bSnapShot) {
        MyWebView webView = m_alWebView.get(nWebView);
        String title = bSnapShot ? webView.m_sSnapshotTitle : webView.m_sCurTitle;
        if ((title == null) || (title.trim().length() == 0)) {
            return bSnapShot ? webView.m_sSnapshotUrl : webView.m_sCurUrl;
        } else {
            return title;
        }
    }

    private String getHomepageUrl() {
        return "http://m.homepage.example";
    }

    /**
     * Device information collected as bytes and decoded as UTF-8.
     */
    private String getFeedback() {
        return new String(DeviceInfoCollector.collectDeviceInfo(this), StandardCharsets.UTF_8);
    }

    private Context m_appContext;

    public LaunchPad() {
        super();
    }

    /**
     * The current WebView handles Back first; the activity acts only when it declines, or when
     * createUI() has not yet built a tab.
     */
    @Override
    public void onBackPressed() {
        if (!m_bUiReady || !curWV().onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Chords for TV remotes. A long press of left or right goes back or forward. Two D-pad presses
     * within 500 ms form a chord only if the first followed a gap of at least 500 ms, so fast
     * repeated scrolling is not read as chords. Both timestamps are zeroed after a chord so a
     * third press starts fresh. Unmatched keys fall through to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (m_bUiReady && event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            if ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) > 0) {
                m_lLastKeyTime2 = 0;
                m_lLastKeyTime = 0;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    goBack(null);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    goForward(null);
                    return true;
                }
            } else {
                long now = Util.rnow();
                // Example: the previous key came at 0, DOWN at 1000, UP at 1300. 1300-1000 < 500
                // and 1000-0 >= 500, so DOWN then UP opens the search bar.
                if ((now - m_lLastKeyTime < 500) && (m_lLastKeyTime - m_lLastKeyTime2 >= 500)) {
                    // two keys pressed quickly in a row
                    m_lLastKeyTime2 = 0;
                    m_lLastKeyTime = 0;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (m_nLastKeyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            showSearchView(true);
                            (metUrl.isShown() ? metUrl : etUrlSmall).requestFocus();
                            return true;
                        }
                        if (m_nLastKeyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            curWV().scrollTo(0, 0);
                            return true;
                        }
                        if (m_nLastKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            allPage();
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (m_nLastKeyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            curWV().scrollTo(0, Integer.MAX_VALUE);
                            return true;
                        }
                        if (m_nLastKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            allTab();
                            return true;
                        }
                        if (m_nLastKeyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            goNTD(null);
                            return true;
                        }
                    } else if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) &&
                            (m_nLastKeyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
                        toggleMenu(null);
                        return true;
                    }
                } else {
                    // Not a chord: shifts the history so this key can be the first half of the
                    // next one.
                    m_lLastKeyTime2 = m_lLastKeyTime;
                    m_lLastKeyTime = now;
                    m_nLastKeyCode = keyCode;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back handling while the UI is ready and the mode is below 2. Fullscreen video returns false
     * unhandled, an open menu just closes, and a loading page is stopped. A tab that can go back
     * goes back. At the root, the home menu opens, unless a page was loading or the mode is 1.
     * Back is always consumed in these modes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (m_bUiReady) {
            if (m_nBackKey < 2) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (curWV().isVideoFullscreen()) {
                        return false;
                    }
                    if (hideMenuBar()) {
                        return true;
                    }
                    boolean bLoading = false;
                    if (m_alWebView.size() > 0) {
                        bLoading = ibCancelSmall.isShown();
                        if (bLoading) {
                            curWV().stopLoading();
                        }
                    }
                    // m_nCurWebView >= 0 guards curWV(). The size check keeps the canGoBack call
                    // away from an empty list.
                    if ((m_nCurWebView >= 0) && ((m_alWebView.size() <= 0) || curWV().canGoBack())) {
                        goBack();
                    } else if (!bLoading && (m_nBackKey != 1)) {
                        View v = getCurrentFocus();
                        if (v != null) {
                            v.clearFocus();
                        }
                        if (vHomeMenu != null) {
                            vHomeMenu.setVisibility(View.VISIBLE);
                        }
                    }
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    toggleMenu(null);
                    return true;
                }
            } else if ((m_nBackKey == 2) &&
                    ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_MENU))) {
                // In mode 2 both Back and Menu only toggle the menu, so Back never navigates or
                // leaves.
                toggleMenu(null);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (m_alWebView.size() > 0) {
            curWV().onPause();
        }
    }

    /**
     * The context menu is re-registered for the current tab on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (m_alWebView.size() > 0) {
            registerForContextMenu(curWV());
            curWV().onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * 134 retries the feedback save without re-requesting. 133 runs the stored download action
     * when granted; a denial drops it and explains why the download cannot start.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 134) {
            saveFeedback(false);
        } else if (requestCode == 133) {
            if ((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (m_rPendingDownload != null) {
                    m_rPendingDownload.run();
                }
            } else {
                m_rPendingDownload = null;  // cannot run old download request
                explainDownloadCantStart();
            }
        }
    }

    /**
     * Releases the services, the static tab list and the shared database. Because these are
     * static, a new instance starts with no tabs. When exitApp set m_bExit, the process ends 100
     * ms after the superclass teardown.
     */
    @Override
    public void onDestroy() {
        endServices();

        m_alWebView.clear();
        m_nCurWebView = -1;

        if (m_db != null) {
            m_db.close();
            m_db = null;
        }
        m_sp = null;

        super.onDestroy();

        if (m_bExit) {       // reset global var and exit
            delayExe(() -> System.exit(0), 100);
        }
    }

    public void moreMenu(View view) {
        showMenu(MENU_MORE, null);
    }

    public void sendQuery(View view) {
        sendQuery();
    }

    /**
     * Closing the popup also clears and drops the adapter, so the clear and title helpers need the
     * popup to be opened again first.
     */
    public void exitBookmark(View view) {
        pwBookmark.dismiss();
        haBookmark.clear();
        haBookmark = null;
    }

    public void exitHistory(View view) {
        pwHistory.dismiss();
        haHistory.clear();
        haHistory = null;
    }

    public void doSettings(View view) {
        hideMenuBar();
        startActivityForResult(new Intent(this, OptionsActivity.class), 1);
    }

    public void feedback(View view) {
        m_sFeedback = getFeedback();
        Util.copyText(this, m_sFeedback);
        askSave(getString(R.string.feedback_copy) + "\n" + getString(R.string.feedback_asksave));
    }

    /**
     * Loads bookmarks off the main thread and builds the popup on the UI thread. The sort order
     * resets to database order each time.
     */
    public void mgrBookmark(View view) {
        hideMenuBar();

        m_nSort = 0;
        new Thread(() -> {
            final List<Bookmark> alBookmark = m_db.getBookmark();
            runOnUiThread(() -> mgrBookmarkList(alBookmark));
        }).start();
    }

    public void clearBookmark(View view) {
        if (!haBookmark.isEmpty()) {
            ask(R.string.clear, () -> clearBookmark());
        }
    }
    private void clearBookmark() {
        m_db.deleteAllBookmark();
        haBookmark.removeAll();
        bookmarkNotify();
    }
    public void popHistory(View view) {
        hideMenuBar();

        new Thread(() -> {
            final List<History> alHistory = m_db.getHistory();
            runOnUiThread(() -> popHistoryList(alHistory));
        }).start();
    }

    /**
     * Shows the exiting dialog, then shuts down the VPN service on a worker thread. It sets
     * m_bExit so onDestroy ends the process, flags the service, and hands off to ExitActivity.
     */
    public void exitApp() {    // exit app menu
        if (vHomeMenu != null) {
            vHomeMenu.setVisibility(View.GONE);
        }

        m_adExit.show();
        new Thread(() -> {
            if (m_vpnService != null) {
                m_vpnService.shutdown();
            }

            m_adExit.dismiss();
            m_bExit = true;      // signal for check in onDestroy()
            if (m_vpnService != null) {
                m_vpnService.m_bExit = true;
            }
            ExitActivity.exitApplication(this);
        }).start();
    }

    /**
     * A non-null view means the call came from the home menu button, so the menu is toggled closed
     * first. The editor result comes back as request code 11.
     */
    public void editVpnRule(View view) {
        if (view != null) {
            toggleMenu(view);
        }
        openVPNList();
    }

    private void openVPNList() {
        Intent it = new Intent(this, VPNListActivity.class);
        it.putExtra("bl", true);
        startActivityForResult(it, 11);
    }

    /**
     * hideMenuBar's return value decides the action: a visible menu is hidden, otherwise it is
     * shown.
     */
    public void toggleMenu(View view) {
        if (!hideMenuBar()) {
            showMenuBar();
        }
    }

    /**
     * deleteWebView returns the index to show, and gotoTab re-activates it. Multiple-window
     * support is then set to true on every main view.
     */
    public void delTab(View view) {
        gotoTab(LaunchPad.deleteWebView(m_nCurWebView));
        setSupportMW(!DANGER_MODE);
    }

    /**
     * Switches to tab what and refreshes URL, title and the small search bar. With the blank-page
     * option, the view is hidden and rendered in software while resuming, then restored to
     * hardware and shown 10 ms later.
     */
    private void gotoTab(int what) {
        m_nCurWebView = setNewCurWebView(what);
        MyWebView wv = curWV();  // we've switch tab inside
        if (m_bBlankPage) {
            wv.setVisibility(View.GONE);
            wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            wv.onResume();
            wv.postDelayed(() -> {
                wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                wv.setVisibility(View.VISIBLE);
            }, 10);
        } else {
            wv.onResume();
        }
        setURL(wv.m_sCurUrl);
        setTitle(wv.m_sCurTitle);
        normalTab();
    }

    /**
     * The default browsing layout: search bar visible, small URL box, keyboard hidden.
     */
    private void normalTab() {
        showSearchView(true);
        switchSearchView(false, null);
        hideInput();
    }

    /**
     * Captures the current tab before opening the tab picker, which returns through request code
     * 6.
     */
    public void popTab(View view) {
        hideMenuBar();
        curWV().capture();
        startActivityForResult(new Intent(this, TabActivity.class), 6);
    }

    /**
     * Sets m_bScaled so zoom is treated as user-changed, then zooms and redraws.
     */
    public void sizeUp(View view) {
        m_bScaled = true;
        curWV().zoomIn();
        curWV().invalidate();
    }

    public void sizeDown(View view) {
        m_bScaled = true;
        curWV().zoomOut();
        curWV().invalidate();
    }

    public void goNTD(View view) {
        startActivity(new Intent(this, CardActivity.class));
        hideMenuBar();
    }

    /**
     * An empty or null title shows the "new tab" string.
     */
    public void setTitle(String title) {
        tvTitle.setText(title == null || title.length() == 0 ? getString(R.string.newtab) : title);
    }

    public void goBack(View view) {
        if (curWV().canGoBack()) {
            hideMenuBar();
            goBack();
        }
    }

    public void goForward(View view) {
        if (curWV().canGoForward()) {
            hideMenuBar();
            curWV().goForward();
        }
    }

    public void goHome(View view) {
        hideMenuBar();
        loadPage(curWV(), getHomepageUrl());
    }

    /**
     * Reloads only when the tab has a URL. A blank tab does nothing, so the cancel button is not
     * left showing.
     */
    public void refresh(View view) {
        MyWebView wv = curWV();
        String url = wv.m_sCurUrl;
        if ((url != null) && (url.length() > 0)) {
            setCancelBtn(true);
            wv.reload();
        }
    }

    /**
     * Stops loading if a tab exists and returns the toolbar to its idle state, even when nothing
     * was loading.
     */
    public void cancelQuery(View view) {
        if (m_alWebView.size() > 0) {
            curWV().stopLoading();
        }
        setCancelBtn(false);
        if (pbProgress != null) {
            pbProgress.setVisibility(View.GONE);
        }
    }

    private void goBack() {
        curWV().goBack();
    }

    private static String getText(TextView tv) {
        return tv.getText().toString().trim();
    }

    /**
     * Go, Done and plain Enter (IME_NULL) submit. The result is false when the box is empty, so
     * the event is not consumed.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return ((actionId == EditorInfo.IME_ACTION_GO) ||
                (actionId == EditorInfo.IME_NULL) ||
                (actionId == EditorInfo.IME_ACTION_DONE)) && sendQuery();
    }

    /**
     * With permission it asks at once. Otherwise the ask is stored to run when
     * onRequestPermissionsResult grants code 133.
     */
    public void onDownloadFile(final String url, final Runnable runnable) {
        if (checkDownloadPermission()) {
            askDownload(url, runnable);
        } else {
            m_rPendingDownload = () -> askDownload(url, runnable);
        }
    }

    /**
     * Only one download prompt at a time. A second request while one is showing is dropped, not
     * queued.
     */
    protected void askDownload(String url, Runnable cb) {
        if ((m_adDownload != null) && m_adDownload.isShowing()) {
            return;   // ignore multi-dialog for download
        }

        m_adDownload = ask(url, R.string.download_file, R.string.ok, cb);
    }

    /**
     * When the VPN is on, the prompt warns that exiting also closes it. Otherwise the message is
     * empty.
     */
    public void askExit(View view) {
        String msg = m_vpnService.isVPNEnabled()
                ? getString(R.string.exit_close_vpn) + "\n\n" + getString(R.string.vpn_alert) : "";
        ask(msg, R.string.want_exit, R.string.exit, () -> exitApp());
    }

    /**
     * Like onDownloadFile, but cb runs directly once permission exists.
     */
    public void saveUrlAsFile(Runnable cb) {
        if (checkDownloadPermission()) {
            cb.run();
        } else {
            m_rPendingDownload = cb;
        }
    }

    /**
     * Returns loopback unless the proxy serves other devices. In that case it returns the first
     * non-loopback IPv4 address found across interfaces, falling back to loopback if none is found
     * or enumeration throws.
     */
    private static String getLocalIP() {
        String localIP = "127.0.0.1";
        if (!ProxyUtils.PROXY_SERVER) {
            return localIP;
        }

        // Find first non-loopback IPv4 address
        String ip = null;
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            // Both loops stop as soon as an address is found, so interface order decides which one
            // is shown.
            while ((ip == null) && networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                Enumeration<InetAddress> adds = networkInterface.getInetAddresses();
                while ((ip == null) && adds.hasMoreElements()) {
                    InetAddress localhostInet = adds.nextElement();
                    if (!localhostInet.isLoopbackAddress() && !(localhostInet instanceof Inet6Address)) {
                        ip = localhostInet.getHostAddress();
                    }
                }
            }
        } catch (Exception e) { }

        return ip != null ? ip : localIP;
    }

}
