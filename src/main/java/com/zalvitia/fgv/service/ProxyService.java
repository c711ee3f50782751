/*
 * Bound service that configures the shared native Proxy with a client id, the app version, device
 * information and a key, then starts it. A separate thread watches the proxy until it is ready and
 * a test page loads through it. Clients bind through LocalBinder, choose public or private mode,
 * and call startProxyService with callbacks that run on that monitor thread. An hourly main-thread
 * task refreshes the month token. The native IP cache is saved to preferences after each
 * successful connect and restored before each start.
 */
package com.zalvitia.fgv.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;

import app.feedback.DeviceInfoCollector;

/**
 * Proxy service
 *
 */
public class ProxyService extends Service {

	private static final String ID_KEY = "C_UUID";
	/**
	 * Preference key under which the native IP cache string is stored.
	 */
	private static final String ID_CF_CACHE = "CF_CACHE";
	/**
	 * How often the month token is checked.
	 */
	private static final long TOKEN_CHECK_INTERVAL_MS = 3600000L; //每小时检查一次 (1 hour)

	private final static String TAG = "ProxyService";

	public class LocalBinder extends Binder {
		public ProxyService getService() {
			// Return this instance of ProxyService so clients can call public methods
			return ProxyService.this;
		}
	}

	private Proxy m_proxy;

	private Thread m_monitorThread;
	private boolean destroyed = false;
	/**
	 * m_public and m_port are read only by startProxy, so changes take effect at the next start
	 * from Stopped.
	 */
	private boolean m_public = false;
	private int m_port = 8590;
	private String m_tokenMonth;
	private String m_clientId;

	/**
	 * Bound to the main looper, so the month check runs on the main thread.
	 */
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	/**
	 * Reposts itself every hour until onDestroy removes it.
	 */
	private final Runnable m_monthCheck = new Runnable() {
		@Override
		public void run() {
			writeMonthToken();
			m_handler.postDelayed(this, TOKEN_CHECK_INTERVAL_MS);
		}
	};

	/**
	 * 获取当前应用版本号
	 */
	private String getAppVersion() {
		String version = "0.0";

		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;
		}
		catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		}

		// Appends "p" to the version name; if the package lookup fails, the result is "0.0p".
		return version + "p";
	}

	/**
	 * 获取客户端ID
	 */
	private String getClientId() {
		// Keeps the first 36 characters of the SyncService id; substring throws if that id is
		// shorter.
		return SyncService.getClientId(this).substring(0, 36);
	}

	/**
	 * Polls the status once per second. On Ready it loads a test page through the proxy; success
	 * saves the IP cache and runs onSuccess. The first failed test restarts the proxy once, and a
	 * second failure counts as Error. Error, or Stopped while not destroyed, stops the proxy and
	 * runs onFailed. Example: Ready, test fails (retry goes 1 to 2, restart), Ready again, test
	 * fails, giving Error and then onFailed.
	 */
	private void monitorConnectResult(Runnable onSuccess, Runnable onFailed) {
		int retry = 1; //retry once if failed
		while(true) {
			try {
				// An interrupt only cuts this sleep short; the loop ends through the status checks
				// or the destroyed flag.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			Proxy.eServiceStatus status = m_proxy.getStatus();
			if (status == Proxy.eServiceStatus.Ready) {
				if (testGetHomepage()) {
					saveCfIpCache();
					onSuccess.run();
					break;
				} else {
					if (retry < 2) {
						retry++;
						m_proxy.stopProxy();
						m_proxy.launchProxyThread();
					} else {
						status = Proxy.eServiceStatus.Error;
					}
				}
			}
			if (status == Proxy.eServiceStatus.Error || ((status == Proxy.eServiceStatus.Stopped) && !destroyed)) { //如果Proxy被中止
				//停止服务并返回
				m_proxy.stopProxy();
				onFailed.run();
				break;
			}
			//被销毁，不再检查
			if (destroyed)
				break;
		}
	}

	/**
	 * Keeps the last non-null token; a null result leaves the previous token in place.
	 */
	private void writeMonthToken() {
		String token = DeviceInfoCollector.saveFeedbackFile(this, m_clientId);
		if (token != null && !token.equals(m_tokenMonth)) {
			m_tokenMonth = token;
		}
	}

	/**
	 * Restores the saved cache into native code before a start; an empty value is not passed on.
	 */
	private void loadCfIpCache() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String cache = sp.getString(ID_CF_CACHE, "");
		if (cache != null && !cache.isEmpty()) {
			Proxy.NativeSetCfIpCache(cache);
		}
	}
	private void saveCfIpCache() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String cache = Proxy.NativeGetCfIpCache();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(ID_CF_CACHE, cache);
		editor.apply();
	}

	/**
	 * Acts only when stopped, so calls made while searching or ready do not restart the proxy. The
	 * public or private mode is applied before the thread is launched.
	 */
	private void startProxy() {
		if (m_proxy.getStatus() == Proxy.eServiceStatus.Stopped) {
			loadCfIpCache();
			if (m_public)
				m_proxy.PublicProxyOnPort(m_port);
			else
				m_proxy.PublicProxyOff();
			m_proxy.launchProxyThread();
		}
	}

	/**
	 * Sends a GET through the local port reported by native code; only status 200 counts as
	 * success, and I/O errors or other codes return false.
	 */
	private boolean testGetHomepage() {
		try {
			int localPort = Integer.parseInt(m_proxy.NativeGetLocalPort());
			java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
				new InetSocketAddress("127.0.0.1", localPort));
			URL url = new URL("http://portal.example/loc/mobile/");
			HttpURLConnection client = (HttpURLConnection)url.openConnection(proxy);
			client.setConnectTimeout(10000);         // 设置连接超时时间
			client.setReadTimeout(20000);
			client.setRequestMethod("GET");
			int code = client.getResponseCode();
			client.disconnect();
			if (code == 200) {
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId){
		// Start commands do nothing; the proxy is controlled only through the bound interface.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		// Client info and the month token are set up before the options, and the options before
		// any start.
		m_proxy = Proxy.getInstance();
		m_clientId = getClientId();
		m_proxy.NativeSetClientInfo(m_clientId, getAppVersion());
		writeMonthToken();

		byte[] key = DeviceInfoCollector.getKeyBytes();
		byte[] info = DeviceInfoCollector.collectDeviceInfo(this);
		Proxy.NativeSetOptions(key, info);
		// The key array is zeroed once native code has it, so this Java array no longer holds the
		// key bytes.
		Arrays.fill(key, (byte) 0);

		// The first refresh comes an hour later, because a token was just written above.
		m_handler.postDelayed(m_monthCheck, TOKEN_CHECK_INTERVAL_MS);
	}

	/**
	 * 启动代理服务，并在后台线程中监测连接结果
	 * @param onSuccess 成功
	 * @param onFailed 失败
	 */
	public void startProxyService(Runnable onSuccess, Runnable onFailed) {
		startProxy();
		// Each call starts a new monitor thread; the callbacks run on that thread, not on the main
		// thread.
		m_monitorThread = new Thread(() -> monitorConnectResult(onSuccess, onFailed));
		m_monitorThread.start();
	}

	/**
	 * 停止代理服务
	 */
	public void stopProxyService() {
		// Stops the native proxy first so the monitor sees Stopped, interrupts its sleep, then
		// blocks until it ends. If the service is not destroyed, the monitor leaves through the
		// failure branch and runs onFailed.
		if (m_monitorThread != null){
			try {
				m_proxy.stopProxy();
				m_monitorThread.interrupt();
				m_monitorThread.join();
			} catch (InterruptedException e) {
			}
		}
		m_monitorThread = null;
	}

	public void setPublicProxyOnPort(int port) {
		m_public = true;
		m_port = port;
	}

	public void setPublicProxyOff() {
		m_public = false;
	}

	public int getLocalPort() {
		// Integer.parseInt throws NumberFormatException if the native port string is not a number.
		return Integer.parseInt(m_proxy.NativeGetLocalPort());
	}

	@Override
	public void onDestroy(){
		// Setting destroyed before stopping lets the monitor exit through its destroyed check
		// without running onFailed.
		destroyed = true;
		m_handler.removeCallbacks(m_monthCheck);
		stopProxyService();
	}
}
