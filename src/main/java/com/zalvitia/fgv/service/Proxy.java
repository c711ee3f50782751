/*
 * Java side of a native proxy library: the library is loaded when the class initializes, one
 * shared instance is created and handed to native code, and the native proxy loop runs on its own
 * thread. m_status only records whether the Java side started or stopped that thread; any other
 * state comes from the native status string. The static native methods pass configuration and
 * cache data between the app and the library.
 */
package com.zalvitia.fgv.service;

public class Proxy {
	public static final String TAG = "MaryProject.Mary";

	static {
		System.loadLibrary("proxy");
	}

	public static enum eServiceStatus {
		Ready, 
		Searching,
		Stopped,
		Error
	}

	/**
	 * Lazily creates the shared instance under the class lock and registers it with native code
	 * exactly once.
	 */
	public static Proxy getInstance() {
		synchronized(Proxy.class) {
			if (m_instance == null) {
				m_instance = new Proxy();
				NativeSetContext(m_instance);
			}
		}
		return m_instance;
	}

	public Proxy() {
		m_status = eServiceStatus.Stopped;
	}

	/**
	 * Does nothing while a thread is recorded; m_thread is static, so this check is shared across
	 * instances.
	 */
	public void launchProxyThread() {
		if (m_thread != null)
			return;
		m_status = eServiceStatus.Searching;
		m_thread = new Thread(() -> NativeStart());
		m_thread.start();
	}

	/**
	 * Stops the native loop and interrupts the thread if it is still alive, then clears m_thread
	 * so launchProxyThread can start again.
	 */
	public void stopProxy() {
		if (m_thread != null) {
			if (m_thread.isAlive()) {
				try {
					NativeStop();
					m_thread.interrupt();
				} catch (Exception e) {
				}
			}
			m_status = eServiceStatus.Stopped;
			m_thread = null;
		}
	}

	/**
	 * After a stop no native call is made. Otherwise the native string "ready" or "searching" maps
	 * to that state, and any other string maps to Error.
	 */
	public eServiceStatus getStatus() {
		if (m_status == eServiceStatus.Stopped)
			return eServiceStatus.Stopped;
		String status = NativeGetProxyStatus();
		if (status.equals("ready")) {
			return eServiceStatus.Ready;
		}
		else if (status.equals("searching")) {
			return eServiceStatus.Searching;
		}
		else {
			return eServiceStatus.Error;
		}
	}

	public native void PublicProxyOnPort(int port);

	public native void PublicProxyOff();

	public native String NativeGetLocalPort();
	private native void NativeStart();
	private native void NativeStop();
	private native String NativeGetProxyStatus();
	public static native void NativeMakeCrash();
	public native void NativeSetClientInfo(String clientId, String version);
	public static native void NativeSetOptions(byte[] key, byte[] info);
	public static native int NativeStartUpdateRelay();
	public static native void NativeStopUpdateRelay();
	public static native String NativeGetUpdateReply();
	public static native void NativeSetCfIpCache(String cache);
	public static native String NativeGetCfIpCache();
	private static native void NativeSetContext(Proxy instance);
	

	public eServiceStatus m_status;
	private static Proxy m_instance = null;
	static Thread m_thread = null;
}
