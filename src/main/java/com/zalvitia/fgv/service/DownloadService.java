/*
 * Downloads files requested through start intents one at a time on a single background thread,
 * writes each response body through a DownloadOutputStream, and reports progress, completion and
 * failure as notifications. onStartCommand reads the request extras, ignores a URL already in
 * m_alUrl, builds an optional HTTP proxy and passes the work to bgDownload, whose executor calls
 * downloadFile. The cancelDownload flag is shared by the download thread, the cancel broadcast
 * receiver and onDestroy. The download loop checks it after each read, and downloadFile resets it
 * when each download ends. onCreate must run before any download because it creates the
 * notification builders that showProgress and the finish paths use.
 */
package com.zalvitia.fgv.service;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.comfreedomdoor.R;
import com.zalvitia.fgv.Util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadService extends Service {
	private final String TAG = "DlService";

	/**
	 * Progress notices go to the low-importance channel and completion or failure notices to the
	 * high-importance one; initNotification creates both on API 26 and later.
	 */
	private final String DOWNLOAD_CHANNEL_ID = "DOWNLOAD_CHANNEL_ID";
	private final String DOWNLOAD_FIN_CHANNEL_ID = "DOWNLOAD_FIN_CHANNEL_ID";

	NotificationManagerCompat notifyManager;

	/**
	 * Fixed id, so each progress update replaces the previous progress notification instead of
	 * stacking a new one.
	 */
	private final int progressNotifyId = 800;
	NotificationCompat.Builder progressNotifyBuilder;

	NotificationCompat.Builder finishedNotifyBuilder;
	/**
	 * Incremented after each finished or failed notice, so every result stays as its own
	 * notification; starting at 1000 keeps it clear of the progress id 800.
	 */
	private int finishedNotifyId = 1000;

	NotificationCompat.Builder failedNotifyBuilder;

	/**
	 * Action of the broadcast sent by the progress notification's Cancel button and matched by the
	 * receiver registered in onCreate.
	 */
	private final String CANCEL_DOWNLOAD_ACTION = "CANCEL_DOWNLOAD_ACTION";
	/**
	 * Set by onCancel or onDestroy to stop the running download after its next read; downloadFile
	 * clears it when that download ends.
	 */
	private boolean cancelDownload = false;
	/**
	 * Set once by onDestroy; after that, new start commands and downloads still queued on the
	 * executor return without doing any work.
	 */
	private boolean m_bExit = false;
	/**
	 * URLs that are queued or downloading, used to reject duplicates and to count waiting
	 * downloads; onStartCommand adds on the main thread and downloadFile removes on the executor
	 * thread, hence the synchronized wrapper.
	 */
	private List<String> m_alUrl = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Forwards the cancel broadcast to onCancel, which only raises the flag.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onCancel(context, intent);
		}
	};

	/**
	 * A single thread means downloads run strictly one after another, in the order onStartCommand
	 * submits them.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Queues the download and returns at once; the executor thread later calls downloadFile.
	 */
	private void bgDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength, String filename, java.net.Proxy proxy) {
		executor.execute(() -> {
			downloadFile(filename, url, userAgent, mimeType, contentLength, proxy);
		});
	}
	/**
	 * The proxy is ignored when Util.DEBUG is true. WebView cookies for the URL are sent along so
	 * the request carries the same session as the page.
	 */
	private static HttpURLConnection openConnection(String url, java.net.Proxy proxy) throws IOException {
		final CookieManager cookieManager = CookieManager.getInstance();
		final URL urlObj = new URL(url);
		// With no proxy, or when Util.DEBUG is set, the connection uses the default route.
		final HttpURLConnection connection = (HttpURLConnection) ((proxy != null && !Util.DEBUG) ? urlObj.openConnection(proxy) : urlObj.openConnection());
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(20000);
		connection.setRequestProperty("Cookie", cookieManager.getCookie(url));
		return connection;
	}
	/**
	 * Reposts the shared progress notification. A max of zero or less means the length is unknown:
	 * the bar becomes indeterminate and the text shows raw KB. Otherwise the text shows a
	 * percentage; for example, progress 512 of max 2048 gives 512*100/2048 = 25%. When progress
	 * equals max, only the title changes and the previous text stays.
	 */
	private void showProgress(int progress, int max, String fileName) {
		boolean indeterminate = max <= 0;
		if (progress == max)
			progressNotifyBuilder.setContentTitle(getString(R.string.download_completed));
		else {
			progressNotifyBuilder.setContentTitle(getString(R.string.downloading));
			String desc = indeterminate ? ( progress + " KB, " + fileName ) : ( (progress * 100) / max + "% " + fileName);
			// The running download is still in m_alUrl, so one is subtracted to count only the
			// waiting ones; three entries show a wait count of 2.
			int waits = m_alUrl.size()-1;
			if (waits > 0)
				desc += " ("+getString(R.string.wait_download)+":"+waits+")";
			progressNotifyBuilder.setContentText(desc);
		}
		progressNotifyBuilder.setProgress(max, progress, indeterminate);
		notifyManager.notify(progressNotifyId, progressNotifyBuilder.build());
	}
	/**
	 * Removes the progress notice. On API 29 and later it posts a completion notice whose tap
	 * opens the saved item by its content URI with read permission granted. On older releases it
	 * registers the file with the system DownloadManager, which shows its own notice because the
	 * last argument is true.
	 */
	private void finishDownload(String finalPath, String mime, DownloadOutputStream dos, long downSize) {
		notifyManager.cancel(progressNotifyId);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(dos.getItemUri(), mime);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			int requestID = 0;
			PendingIntent contentIntent = PendingIntent.getActivity(this, requestID, intent,
				PendingIntent.FLAG_IMMUTABLE);
			finishedNotifyBuilder.setContentIntent(contentIntent)
				.setContentText(finalPath);
			notifyManager.notify(finishedNotifyId++, finishedNotifyBuilder.build());
		} else {
			DownloadManager manager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
			manager.addCompletedDownload(finalPath, finalPath, true, mime, dos.getAbsolutePath(), downSize, true);
		}
	}
	/**
	 * Replaces the progress notice with a failure notice naming the file, under a fresh id so
	 * earlier results are kept.
	 */
	private void onDownloadFailed(String fileName) {
		notifyManager.cancel(progressNotifyId);
		failedNotifyBuilder.setContentText(fileName);
		notifyManager.notify(finishedNotifyId++, failedNotifyBuilder.build());
	}
	/**
	 * Runs on the executor thread. It opens the connection and fills in the length, MIME type and
	 * name from the response when the caller gave none. It then streams the body in 1 KB chunks
	 * into a DownloadOutputStream and either finishes or, on cancel, deletes the output. On
	 * IOException it cleans up the output and reports a failure. The finally block removes the URL
	 * from m_alUrl and clears the cancel flag, so the next queued download starts fresh.
	 */
	public void downloadFile(String fileName, String url, String userAgent, String mimeType, long contentLength, java.net.Proxy proxy) {
		// Downloads still queued when the service is destroyed are skipped here.
		if (m_bExit) return;
		HttpURLConnection connection = null;
		BufferedInputStream in = null;
		DownloadOutputStream dos = null;
		String finalPath = "";
		String showName = "";
		// A null name means the name is derived from the response headers after connecting; until
		// then the URL is shown as the name.
		boolean isDefaultFile = fileName == null;
		if (!isDefaultFile)
			showName = fileName;
		else
			showName = url;
		try {
			// Shows a 0% notice before connecting, so the download is visible while the connection
			// is being set up.
			showProgress(0, 100, showName);
			connection = openConnection(url, proxy);
			// Request headers must be set before getContentLength below, because that call sends
			// the request.
			if (userAgent != null)
				connection.setRequestProperty("User-Agent", userAgent);
			// A length of zero or less from the caller is replaced by the Content-Length header,
			// which is -1 when absent.
			if (contentLength <= 0)
				contentLength = connection.getContentLength();
			if (isDefaultFile) {
				mimeType = Util.getMimeType(connection.getContentType());
				String disposition = connection.getHeaderField("Content-Disposition");
				// The name is guessed from Content-Disposition, the URL and the response MIME
				// type, then passed through Util.rectifyFileName.
				fileName = Util.rectifyFileName(URLUtil.guessFileName(url, disposition, mimeType), url);
			}
			in = new BufferedInputStream(connection.getInputStream());
			dos = new DownloadOutputStream(this, fileName, mimeType);
			// The name the stream actually chose; it is shown in notifications and used as the
			// completed path.
			finalPath = dos.finalName();
			byte[] buffer = new byte[1024];
			long written = 0, rnow = 0;
			int n;
			int progress = 0;
			// Converts bytes to KB with an unsigned shift by 10; for example, 5,000,000 bytes
			// gives 4882. A length of -1 shifts to a huge value whose low 32 bits cast back to -1,
			// which showProgress treats as unknown.
			int contentKBSize = (int)(contentLength >>> 10);
			showProgress(progress, contentKBSize, finalPath);
			rnow = Util.rnow();
			// The loop stops at end of stream or once cancelDownload is set. The flag is only
			// checked after a read returns, so a stalled read delays the cancel until the 20 s
			// read timeout.
			while ((n = in.read(buffer)) != -1 && !cancelDownload) {
				dos.write(buffer, 0, n);
				written += n;
				int nProgress = (int)(written >>> 10);
				// Throttles updates to moments when the whole-KB count changed and more than 333
				// has passed on Util.rnow since the last update, instead of notifying after every
				// 1 KB chunk.
				if (progress != nProgress && Util.rnow() - rnow > 333) {
					progress = nProgress;
					showProgress(progress, contentKBSize, finalPath);
					rnow = Util.rnow();
				}
				if (Util.DEBUG) {
					try {
						Thread.sleep(1500); //slow down for test
					} catch (Exception e) {}
				}
			}
			// Input is closed early and nulled so the finally block does not close it again.
			if (in != null) {
				try {
					in.close();
					in = null;
				} catch (Exception e) {}
			}
			// The output is flushed and closed before finishing, so the item is complete by the
			// time it is registered or announced.
			if (dos != null) {
				dos.flush();
				dos.close();
			}
			if (connection != null) {
				connection.disconnect();
				// Nulled so the finally block skips a second disconnect.
				connection = null;
			}
			boolean succ = ! cancelDownload;
			if (succ) {
				finishDownload(finalPath, mimeType, dos, written);
			} else {
				// On cancel, the flag is reset, all of the app's notifications are removed
				// (earlier completion notices included), and the partial output is deleted.
				cancelDownload = false;
				notifyManager.cancelAll();
				dos.delete();
			}
		} catch (IOException ex) {
			// Any I/O failure lands here, including timeouts and error statuses that make
			// getInputStream throw. The partial output is dropped through cleanup before the
			// failure is reported.
			ex.printStackTrace();
			if (dos != null) {
				dos.cleanup();
			}
			// The shown name falls back from the final path, to the requested or derived file
			// name, to the URL, taking the first one that is not empty.
			String failedName = "";
			if (!TextUtils.isEmpty(finalPath))
				failedName = finalPath;
			else if (!TextUtils.isEmpty(fileName))
				failedName = fileName;
			else
				failedName = url;
			onDownloadFailed(failedName);
		} finally {
			if (in != null) {
				try {
					in.close();
					in = null;
				} catch (Exception e) {}
			}
			if (connection != null) {
				connection.disconnect();
			}
			// Removed on every outcome, so the same URL can be requested again and the waiting
			// count shown by later downloads drops.
			m_alUrl.remove(url);
			cancelDownload = false;
		}
	}

	public DownloadService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Affects only the running download; queued downloads keep their turn and start once it ends.
	 */
	public void onCancel(Context context, Intent intent) {
		cancelDownload = true;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(CANCEL_DOWNLOAD_ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			registerReceiver(broadcastReceiver, filter, RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(broadcastReceiver, filter);
		// The builders must exist before the first onStartCommand, which the service lifecycle
		// guarantees by calling onCreate first.
		initNotification();
	}
	/**
	 * Creates the two channels on API 26 and later, since channels do not exist on earlier
	 * releases. It then builds three reusable builders that are changed and reposted for each
	 * download rather than rebuilt.
	 */
	private void initNotification() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.downloading);
			String descriptionText = getString(R.string.downloading_progress);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(DOWNLOAD_CHANNEL_ID, name, importance);
			channel.setDescription(descriptionText);

			CharSequence nameFin = getString(R.string.download);
			int importanceFin = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channelFin = new NotificationChannel(DOWNLOAD_FIN_CHANNEL_ID, nameFin, importanceFin);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
			notificationManager.createNotificationChannel(channelFin);
		}
		notifyManager = NotificationManagerCompat.from(this);

		progressNotifyBuilder = new NotificationCompat.Builder(this, DOWNLOAD_CHANNEL_ID)
			.setContentTitle(getString(R.string.downloading))
			.setContentText(getString(R.string.file_name))
			.setSmallIcon(R.mipmap.ic_launcher)
			.setPriority(NotificationCompat.PRIORITY_LOW);
		// The Cancel button sends CANCEL_DOWNLOAD_ACTION as a broadcast, which broadcastReceiver
		// turns into onCancel.
		Intent cancelIntent = new Intent(CANCEL_DOWNLOAD_ACTION);
		int requestID = 0;
		PendingIntent cancelContentIntent = PendingIntent.getBroadcast(this, requestID, cancelIntent,
			PendingIntent.FLAG_IMMUTABLE);
		progressNotifyBuilder.addAction(R.drawable.ic_baseline_close_24, getString(R.string.cancel), cancelContentIntent);
		// Replaces the launcher icon set above with the system download icon.
		progressNotifyBuilder.setSmallIcon(android.R.drawable.stat_sys_download);

		finishedNotifyBuilder = new NotificationCompat.Builder(this, DOWNLOAD_FIN_CHANNEL_ID)
			.setContentTitle(getString(R.string.download_completed))
			.setContentText(getString(R.string.file_name))
			.setSmallIcon(R.mipmap.ic_launcher)
			.setPriority(NotificationCompat.PRIORITY_LOW)
			.setAutoCancel(true);
		// The failure notice gets an empty content intent, so tapping it only dismisses it through
		// auto-cancel.
		failedNotifyBuilder = new NotificationCompat.Builder(this, DOWNLOAD_FIN_CHANNEL_ID);
		Intent emptyIntent = new Intent();
		int emptyID = 0;
		PendingIntent emptyPendingIntent = PendingIntent.getBroadcast(this, emptyID, emptyIntent,
			PendingIntent.FLAG_IMMUTABLE);
		failedNotifyBuilder.setContentTitle(getString(R.string.download_failed))
			.setContentText(getString(R.string.file_name))
			.setSmallIcon(R.mipmap.ic_launcher)
			.setPriority(NotificationCompat.PRIORITY_LOW)
			.setAutoCancel(true)
			.setContentIntent(emptyPendingIntent);
	}

	@Override
	public void onDestroy() {
		// m_bExit makes queued tasks return at once and cancelDownload stops the running loop.
		// shutdown then lets the executor drain without accepting new work.
		m_bExit = true;
		cancelDownload = true; //stop downloading
		unregisterReceiver(broadcastReceiver);
		executor.shutdown();
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (m_bExit) return START_NOT_STICKY;
		final String url = intent.getStringExtra("url");
		// A URL that is already queued or running is ignored, so repeated requests do not download
		// it twice.
		if (m_alUrl.indexOf(url) >= 0) {
			return START_NOT_STICKY;
		}
		m_alUrl.add(url);

		final String userAgent = intent.getStringExtra("userAgent");
		final String contentDisposition = intent.getStringExtra("contentDisposition");
		final String mimeType = intent.getStringExtra("mimeType");
		// 0 means unknown, which makes downloadFile read Content-Length instead.
		final long contentLength = intent.getLongExtra("contentLength", 0);
		final String filename = intent.getStringExtra("fileName");
		final int proxy_port = intent.getIntExtra("proxyPort", 0);
		java.net.Proxy proxy = null;
		if (proxy_port > 0) {
			String ip = intent.getStringExtra("proxyIp");
			if (ip == null)
				ip = "127.0.0.1";
			proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(ip, proxy_port));
		}
		bgDownload(url, userAgent, contentDisposition, mimeType, contentLength, filename, proxy);
		// Not sticky, so after killing the service the system does not restart it with a null
		// intent.
		return START_NOT_STICKY;
	}


}
