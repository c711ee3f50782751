/*
 * A tab's state lives in public fields that the browser screen reads; the web and chrome clients
 * update them and, while shown() holds, drive LaunchPad's static progress bar, cancel button and
 * search view and the parent's title. Without setParentActivity the tab only displays pages:
 * history, fullscreen video, new windows, downloads and the save menu are all skipped. Downloads
 * pass through the parent's confirmation callbacks before startDownload sends them to
 * DownloadService by way of the local proxy. capture gives no picture until the view has a size,
 * because it divides that size.
 */
package com.zalvitia.fgv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.comfreedomdoor.R;
import com.zalvitia.fgv.service.DownloadService;

/**
 * A browser tab. It keeps the URL and title of its page as it loads, shows the progress, the
 * cancel button and the title on the browser screen while it is the current tab, records each
 * finished page in the history, and hands downloads to the browser. Without a parent activity it
 * just shows pages.
 */
public class MyWebView extends WebView {
    public boolean m_bMain;       // may open new windows
    public boolean m_bCurrent;    // the tab on screen
    public String  m_sCurUrl;
    public String  m_sCurTitle;
    public String  m_sSnapshotUrl, m_sSnapshotTitle;
    public Bitmap  m_bmSnapshot;  // taken by capture() for the tab screen

    private LaunchPad m_parent;
    private View m_vCustom;       // a fullscreen video
    private WebChromeClient.CustomViewCallback m_cvcCustom;
    private WebChromeClient m_wcc;

    public MyWebView(Context context) {
        super(context);
        WebSettings ws = getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);

        // The URL is taken when loading starts so the search view and cancel button follow the
        // page while it loads; the title arrives later.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                m_sCurUrl = url;
                if (shown()) {
                    LaunchPad.setCancelBtn(true);
                    LaunchPad.switchSearchView(false, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                m_sCurUrl = url;
                m_sCurTitle = view.getTitle();
                // History is written only for a tab with a parent and once LaunchPad's database is
                // open; a page that finishes again is restamped, not duplicated.
                if ((m_parent != null) && (LaunchPad.m_db != null)) {
                    LaunchPad.m_db.addHistory(m_sCurTitle, url);
                }
                if (shown()) {
                    LaunchPad.setCancelBtn(false);
                    LaunchPad.pbProgress.setVisibility(View.GONE);
                    m_parent.setTitle(m_sCurTitle);
                }
            }
        });

        setWebChromeClient(m_wcc = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (shown()) {
                    LaunchPad.pbProgress.setProgress(newProgress);
                    // The bar shows only below 100: progress 45 shows it at 45, and 100 hides it.
                    LaunchPad.pbProgress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                m_sCurTitle = title;
                if (shown()) {
                    m_parent.setTitle(title);
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // With no parent there is nowhere to show the video, so the page is told at once
                // that the custom view is hidden.
                if (m_parent == null) {
                    callback.onCustomViewHidden();
                    return;
                }
                m_vCustom = view;
                m_cvcCustom = callback;
                m_parent.llNoVideo.setVisibility(View.GONE);
                // The video fills rlVideo, which takes the place of llNoVideo until
                // onHideCustomView swaps them back.
                m_parent.rlVideo.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                m_parent.rlVideo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onHideCustomView() {
                // Returns when no video is shown, so a repeated call does nothing.
                if (m_vCustom == null) {
                    return;
                }
                m_parent.rlVideo.removeView(m_vCustom);
                m_parent.rlVideo.setVisibility(View.GONE);
                m_parent.llNoVideo.setVisibility(View.VISIBLE);
                m_vCustom = null;
                // The page is told after m_vCustom is cleared, so isVideoFullscreen already reads
                // false by then.
                m_cvcCustom.onCustomViewHidden();
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Only a main tab with a parent opens windows; false tells the WebView no window
                // was made.
                if (!m_bMain || (m_parent == null)) {
                    return false;
                }
                ((WebView.WebViewTransport)resultMsg.obj).setWebView(m_parent.createWebView(true));
                // The new tab comes from the parent and is handed over in the transport; sending
                // the message completes the window.
                resultMsg.sendToTarget();
                return true;
            }
        });

        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (m_parent == null) {
                return;
            }
            // Without a Content-Disposition the name comes from the URL; with one, the service
            // reads it from the response.
            String fileName = TextUtils.isEmpty(contentDisposition)
                    ? Util.rectifyFileName(URLUtil.guessFileName(url, null, mimeType), url) : null;
            // The parent decides whether to go ahead; the download starts only when it runs the
            // runnable.
            m_parent.onDownloadFile(url, () -> startDownload(url, userAgent, contentDisposition, mimeType,
                    contentLength, fileName));
        });
    }

    /**
     * A tab touches the shared widgets only while it is current and has a parent, so background
     * tabs update just their own fields.
     */
    private boolean shown() {
        return m_bCurrent && (m_parent != null);
    }

    public void setParentActivity(LaunchPad parent) {
        m_parent = parent;
    }

    public void setCurrentUrl(String url) {
        m_sCurUrl = url;
    }

    /** Starts the download service on the URL, through the local proxy. */
    private void startDownload(String url, String userAgent, String contentDisposition, String mimeType,
                               long contentLength, String fileName) {
        // The proxy port is read when the download starts, and the service is given the loopback
        // address with it.
        Intent it = new Intent(getContext(), DownloadService.class)
                .putExtra("url", url)
                .putExtra("userAgent", userAgent)
                .putExtra("contentDisposition", contentDisposition)
                .putExtra("mimeType", mimeType)
                .putExtra("contentLength", contentLength)
                .putExtra("fileName", fileName)
                .putExtra("proxyPort", ProxyUtils.LOCAL_PROXY_PORT)
                .putExtra("proxyIp", "127.0.0.1");
        getContext().startService(it);
    }

    /** A link or an image offers to be saved. */
    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        HitTestResult hr = getHitTestResult();
        final String url = hr.getExtra();
        int type = hr.getType();
        // Only network URLs on links, images and image links get the entry; other hits, and tabs
        // without a parent, keep the default menu.
        if ((m_parent == null) || !URLUtil.isNetworkUrl(url) || ((type != HitTestResult.SRC_ANCHOR_TYPE) &&
                (type != HitTestResult.IMAGE_TYPE) && (type != HitTestResult.SRC_IMAGE_ANCHOR_TYPE))) {
            return;
        }
        menu.add(R.string.download).setOnMenuItemClickListener(item -> {
            // Here the name is guessed from the URL alone, with no content type; the tab's own
            // user agent is sent with no length.
            String name = Util.rectifyFileName(URLUtil.guessFileName(url, null, null), url);
            m_parent.saveUrlAsFile(() -> startDownload(url, getSettings().getUserAgentString(), null, null, 0, name));
            return true;
        });
    }

    /** Keeps the page's URL and title and a picture of it at 1/SNAPSHOT_COMPRESS_SIZE. */
    public void capture() {
        m_sSnapshotUrl = m_sCurUrl;
        m_sSnapshotTitle = m_sCurTitle;
        // If the factor were 4, a 1080 by 1920 view would give a 270 by 480 picture; a side
        // shorter than the factor gives 0 and no picture.
        int w = getWidth() / LaunchPad.SNAPSHOT_COMPRESS_SIZE;
        int h = getHeight() / LaunchPad.SNAPSHOT_COMPRESS_SIZE;
        if ((w <= 0) || (h <= 0)) {
            m_bmSnapshot = null;
            return;
        }
        // RGB_565 keeps no alpha and takes two bytes a pixel.
        m_bmSnapshot = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(m_bmSnapshot);
        // The canvas is scaled by the same factor and shifted by the scroll offset, so the visible
        // part of the page, not its top, lands in the picture.
        c.scale(1f / LaunchPad.SNAPSHOT_COMPRESS_SIZE, 1f / LaunchPad.SNAPSHOT_COMPRESS_SIZE);
        c.translate(-getScrollX(), -getScrollY());
        draw(c);
    }

    public boolean isVideoFullscreen() {
        return m_vCustom != null;
    }

    /** Back leaves a fullscreen video; otherwise it is left to the activity. */
    public boolean onBackPressed() {
        if (m_vCustom != null) {
            // Goes through the chrome client so the video is removed and the page told, as when
            // the page leaves fullscreen itself.
            m_wcc.onHideCustomView();
            return true;
        }
        return false;
    }

    /** Swipe refresh is offered only while the page is at its top. */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (shown()) {
            // t is the new vertical scroll offset, and only 0, the top, allows swipe refresh.
            m_parent.swipeRefresh(t == 0);
        }
    }
}
