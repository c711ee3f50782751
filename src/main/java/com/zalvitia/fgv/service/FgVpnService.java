package com.zalvitia.fgv.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zalvitia.fgv.ProxyUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the local proxy through ProxyService and, on request, the app VPN that sends the other apps'
 * web traffic to it. Its live status is "READY" or "FAILED" once the proxy start is known, and
 * "VPN_On" once the VPN is up.
 */
public class FgVpnService extends VpnService {
	public class LocalBinder extends Binder {
		public FgVpnService getService() {
			return FgVpnService.this;
		}
	}

	public boolean m_bExit;   // set by the browser when the app exits

	private final MutableLiveData<String> m_status = new MutableLiveData<>();
	private final IBinder m_binder = new LocalBinder();
	private List<String> m_blackList = new ArrayList<>();
	private ProxyService m_proxyService;
	private ParcelFileDescriptor m_tun;

	private final ServiceConnection m_proxyConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			m_proxyService = ((ProxyService.LocalBinder)service).getService();
			if (ProxyUtils.PROXY_SERVER) {
				m_proxyService.setPublicProxyOnPort(ProxyUtils.PREFER_PROXY_PORT);
			} else {
				m_proxyService.setPublicProxyOff();
			}
			m_proxyService.startProxyService(() -> m_status.postValue("READY"), () -> m_status.postValue("FAILED"));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			m_proxyService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		bindService(new Intent(this, ProxyService.class), m_proxyConn, BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The system binds with the VpnService action; the browser binds with a plain intent.
		return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : m_binder;
	}

	public LiveData<String> getLiveStatus() {
		return m_status;
	}

	public int getProxyPort() {
		return m_proxyService.getLocalPort();
	}

	/** The apps left out of the VPN, applied at the next start. */
	public void setBlackList(List<String> list) {
		m_blackList = list;
	}

	public boolean isVPNEnabled() {
		return m_tun != null;
	}

	/** Sets up the interface whose HTTP proxy is the local proxy, leaving the black-listed apps out. */
	public void startVPN() {
		stopVPN();
		Builder builder = new Builder()
				.setSession(getPackageName())
				.addAddress("10.111.0.2", 32)
				.addRoute("10.111.0.0", 24)
				.addDnsServer("10.111.0.1");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			builder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", getProxyPort()));
		}
		for (String pkg : m_blackList) {
			try {
				builder.addDisallowedApplication(pkg);
			} catch (PackageManager.NameNotFoundException ignored) {
				// an app removed since it was listed
			}
		}
		m_tun = builder.establish();
		if (m_tun != null) {
			m_status.postValue("VPN_On");
		}
	}

	public void stopVPN() {
		if (m_tun != null) {
			try {
				m_tun.close();
			} catch (Exception ignored) {
			}
			m_tun = null;
		}
	}

	/** Stops the VPN and the proxy; blocks until the proxy's monitor has ended. */
	public void shutdown() {
		stopVPN();
		if (m_proxyService != null) {
			m_proxyService.stopProxyService();
		}
	}

	@Override
	public void onRevoke() {
		stopVPN();
		super.onRevoke();
	}

	@Override
	public void onDestroy() {
		stopVPN();
		unbindService(m_proxyConn);
		super.onDestroy();
	}
}
