/*
 * Checks a remote endpoint for a newer app release, downloads the APK with resumable retries,
 * verifies its MD5 and asks the user to install it. startUpdate runs check() on a worker thread,
 * which parses a four-field reply through parseReply and posts a message code to the main-thread
 * handler; _handleMessage then shows dialogs through ask. Confirming a download starts download()
 * on another worker, which appends to a temp file named after the MD5, verifies it, renames it and
 * posts MSG_SUCCESS to reach the install prompt. startFallbackUpdate starts from a reply the
 * caller already has, may start a native relay that initConn then uses as an HTTP proxy, and
 * reports back once through FallbackListener when stop() runs. Worker threads and the main thread
 * share the m_ fields, with m_bStop as the cancel flag that onUnbind and stopUpdate set.
 */
package com.zalvitia.fgv;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.comfreedomdoor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.List;

public class UpdateService extends Service {
   /**
    * Invoked once, on the handler thread, from stop(); bExitNow is true when the user chose exit
    * in the fallback dialog.
    */
   interface FallbackListener {
      void onEnd(boolean bExitNow);
   }

   /**
    * Returned by onBind so a client in the same process can call the service's methods directly.
    */
   public class MyBinder extends Binder {
      public UpdateService getService() {
         return UpdateService.this;
      }
   }

   /**
    * Built once at class load and sent as the User-Agent header by initConn on every request.
    */
   static final String UA = String.format("fgma (Linux; Android %s; %s Build/%s)", Build.VERSION.RELEASE, Build.MODEL, Build.ID);
   public static final boolean DEBUG = false;
   /**
    * Combined with m_bMounted in needCopy to decide whether the finished APK is also copied into
    * the public Download folder.
    */
   private static final boolean COPY_FILE = Util.V6P;
   private static final String TAG = "upgrade";
   /**
    * One id for the foreground, progress and result notifications, so each doNotify call replaces
    * the previous notification.
    */
   private static final int NT_ID = 999;
   private static final String NC_ID1 = "update1";
   private static final String NC_ID2 = "update2";
   private static final String SP_SKIP_VER = "sp_skip_ver";
   private static final String VER_URL = "https://update-host.example/loc/admin/up/fgvpn.php";
   private static final String REFERER = "fgma upgrade";
   /**
    * Codes posted by worker threads through sendMsg and handled on the main thread by
    * _handleMessage.
    */
   private static final int MSG_FAIL = 2;
   private static final int MSG_NEW = 1;
   private static final int MSG_NONEW = 3;
   private static final int MSG_SUCCESS = 4;
   /**
    * True from startUpdate or startFallbackUpdate until stop(); isRun reports it.
    */
   private boolean m_bRun;
   /**
    * Volatile because the main thread sets it in onUnbind and stopUpdate while check, download and
    * delay poll it on worker threads.
    */
   private volatile boolean m_bStop;
   /**
    * Auto mode shows no progress dialog and no failure alerts, and resumes an existing temp file
    * without asking.
    */
   private boolean m_bAuto;
   /**
    * True while a confirm dialog from ask is open and more than one activity is tracked; isRun
    * uses it to cancel once only one activity remains.
    */
   private boolean m_bAsk;
   private boolean m_bMounted;
   private FallbackListener m_fallback;

   private boolean m_bExitNow;
   private Thread m_thread;
   private ProgressDialog m_pd;
   /**
    * Expected APK size from the reply; download requires resume offset plus content length to
    * equal it.
    */
   private int m_nFileSize;
   /**
    * m_sDir is the working folder picked in getDir, m_sDLDir the public Download path, and m_sTemp
    * the partial download, m_sFile plus '.' plus the MD5.
    */
   private String m_sDir, m_sDLDir, m_sTemp;
   private String m_sFile, m_sFileName;
   private String m_sMD5;
   private String m_sVer;
   private String m_sURL;
   /**
    * Lazily allocated 64 KB buffer shared by checkApk, download and copyToDownload, and released
    * in stop().
    */
   private byte[] m_buf;
   /**
    * Current connection, set by initConn and cleared by disconnect; kept in a field so onUnbind
    * can close it from another thread.
    */
   private HttpURLConnection m_conn;
   private PendingIntent mainIntent, clickIntent;
   private NotificationChannel lowChannel, resultChannel;
   private static int s_relayPort;

   /**
    * Created on the thread that constructs the service, so messages and posted runnables run there
    * and worker threads can trigger dialogs through it.
    */
   private Handler handler = new Handler() {
      public void handleMessage(Message msg) {
         _handleMessage(msg.what, msg.arg1);
      }
   };
   private final IBinder mb = new MyBinder();

   private void alert(int resId) {
      AppManager.launchPad().alert(getString(resId));
   }

   /**
    * Asks whether to download (bDL true) or install the new release. In auto mode with a temp file
    * already present it resumes the download without a dialog. On OK a download may first request
    * storage permission; requestSP returns true when it did, and afterRequestSP resumes later.
    * Cancel or back calls stop().
    */
   @SuppressWarnings("CheckResult")
   private void ask(final boolean bDL) {
      if (m_bAuto && bDL && isFileExist(m_sTemp)) {
         doIt(bDL);
         return;
      }
      StringBuilder sb = new StringBuilder(64);
      String install = getString(R.string.install);
      String download = getString(R.string.download);
      // The format gets the download or install word and the version; the install case also
      // appends the APK path.
      sb.append(String.format(getString(R.string.new_release), bDL ? download : install, m_sVer));
      if (!bDL) {
         sb.append("\n\n");
         sb.append(m_sFile);
      }
      DialogInterface.OnClickListener li = (dialog, which) -> {
         if (which == DialogInterface.BUTTON_POSITIVE) {
            m_bAsk = false;
            if (!bDL || !requestSP())
               doIt(bDL);
         } else {
            stop();
         }
      };
      new AlertDialog.Builder(AppManager.currentActivity())
              .setTitle(R.string.confirm).setPositiveButton(R.string.ok, li)
              .setNegativeButton(R.string.cancel, li).setOnCancelListener(dialog -> stop())
              .setCancelable(false).setMessage(sb).show();
      // Set after show(), so a dialog opened while only one activity is tracked is not marked as
      // pending.
      m_bAsk = AppManager.size() > 1;
   }

   /**
    * Shown after a connection failure when a release is known. OK installs a present APK, or
    * starts the native relay and downloads through it; if the relay returns no positive port,
    * control falls through to stop(). Exit stores the version to skip when the box is ticked and
    * marks exit-now so stop() passes true to the listener.
    */
   @SuppressWarnings("CheckResult")
   private void askFallback(final boolean bInstall) {
      Context ctx = AppManager.currentActivity();
      CheckBox cb = new CheckBox(ctx);
      cb.setText(R.string.update_dont_ask);
      LinearLayout ll = new LinearLayout(ctx);
      // Converts 20 dp to pixels with the display density, such as 60 px at density 3.
      final int padding = (int) (20 * getResources().getDisplayMetrics().density);
      ll.setPadding(padding, 0, padding, 0);
      ll.addView(cb);
      String info = getString(R.string.conn_failed) + "\n\n" +
              String.format(getString(R.string.new_release), getString(bInstall ? R.string.install : R.string.download), m_sVer);
      DialogInterface.OnClickListener li = (dialog, which) -> {
         if (which == DialogInterface.BUTTON_POSITIVE) {
            if (bInstall) {
               install();
               return;
            }
            // A positive return is the relay's local port, which initConn picks up for the
            // download.
            s_relayPort = com.zalvitia.fgv.service.Proxy.NativeStartUpdateRelay();
            if (s_relayPort > 0) {
               if (!requestSP())
                  doIt(true);
               return;
            }
         } else {
            if (cb.isChecked()) setSkipVer(m_sVer);
            m_bExitNow = true;
         }
         stop();
      };
      new AlertDialog.Builder(ctx).setTitle(R.string.alert)
              .setPositiveButton(bInstall ? R.string.install : R.string.download, li)
              .setNegativeButton(R.string.exit, li).setCancelable(false)
              .setMessage(info).setView(ll).show();
   }

   /**
    * Tries up to three times, waiting about one second before each retry through delay(), which
    * also ends the loop when stop is requested. An attempt counts only on HTTP 200 with a reply
    * that parseReply accepts. nRet is -1 on failure or bad format, 0 with no newer release, 1 when
    * a download is needed and 2 when a complete, verified temp file was already renamed.
    */
   private void check() {
      int nRet = -1;
      InputStream is = null;
      long tm = Util.rnow();
      int nRetryTimes = 3;
      for (int i = 0; i < nRetryTimes; ++i) {
         try {
            m_conn = null;
            is = null;
            if (i > 0) {
               if (delay())
                  break;
            }
            initConn(VER_URL);
            m_conn.connect();
            if (m_bStop)
               break;
            int code = m_conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
               continue;
            }
            int nLen = m_conn.getContentLength();
            boolean bUnknown = nLen < 0;
            // With an unknown length at most 256 bytes are read and whatever arrived is parsed.
            if (bUnknown)
               nLen = 256;
            else if (nLen < 40)
               continue;
            byte[] buf = new byte[nLen];
            is = m_conn.getInputStream();
            int nRead = 0, n;
            while (nRead < nLen && (n = is.read(buf, nRead, nLen - nRead)) > 0)
               nRead += n;
            // A known length that was not fully read counts as a failed attempt and the loop
            // retries.
            if (!bUnknown && nRead != nLen) continue;
            String sReply = new String(buf, 0, nRead).trim();
            nRet = parseReply(sReply);
            break;
         } catch (Exception ignored) {
         } finally {
            if (is != null) {
               try {
                  is.close();
               } catch (Exception ignored) {
               }
            }
            // Runs on every attempt, including the one that breaks out with a parsed reply.
            disconnect(false);
         }
      }
      closePD();
      // A manual check that finished in under 500 ms is held a further 300 ms before its result is
      // posted.
      if (!m_bAuto && Util.rnow() - tm < 500)
         try {
            Thread.sleep(300);
         } catch (Exception ignored) {
         }
      // 2 goes straight to the install prompt through MSG_SUCCESS; failures alert only in manual
      // mode, and every non-positive result ends in stop().
      if (nRet > 0) {
         sendMsg(nRet > 1 ? MSG_SUCCESS : MSG_NEW);
      } else {
         if (!m_bAuto)
            sendMsg(nRet < 0 ? MSG_FAIL : MSG_NONEW);
         stop();
      }
   }

   /**
    * With bTemp true, hashes the temp file with MD5 and compares lowercase hex with m_sMD5 from
    * the reply; any read error gives false. Callers passing false get true without any file being
    * read.
    */
   private boolean checkApk(boolean bTemp) {
      if (bTemp) {
         try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            File file = new File(m_sTemp);
            InputStream is = new FileInputStream(file);
            byte[] buf = getBuf();
            int n;
            while ((n = is.read(buf)) != -1) {
               digest.update(buf, 0, n);
            }
            is.close();
            byte[] result = digest.digest();
            String md5 = new BigInteger(1, result).toString(16);
            if (md5.length() < 32)
               md5 = String.format("%32s", md5).replace(' ', '0');
            if (!m_sMD5.equals(md5))
               return false;
         } catch (Exception e) {
            return false;
         }
      }
      return true;
   }

   private void closePD() {
      if (m_pd != null) {
         m_pd.dismiss();
         m_pd = null;
      }
   }

   private static boolean delFile(String sFile) {
      File file = new File(sFile);
      return file.delete();
   }

   /**
    * Scans m_sDir for names starting with "fgvpn", skipping the current APK name. With bTemp true
    * it deletes every partial file containing ".apk.", including the current release's temp file,
    * which is why download calls it only when starting from zero; with false it deletes finished
    * APKs only when a copy of the same name already sits in the Download folder.
    */
   private void delTemp(boolean bTemp) {
      File file = new File(m_sDir);
      File[] files = file.listFiles();
      if (files == null) return;
      for (int i = files.length - 1; i >= 0; --i) {
         String name = files[i].getName();
         if (!name.startsWith("fgvpn")) continue;
         if (name.equals(m_sFileName)) continue;
         if (bTemp ? name.contains(".apk.") : name.endsWith(".apk")) {
            if (bTemp || isFileExist(m_sDLDir + name))
               files[i].delete();
         }
      }
   }

   /**
    * Sleeps up to ten 100 ms steps, polling m_bStop, and returns true when stop was requested so
    * retry loops can break early.
    */
   private boolean delay() {
      int n = 0;
      while (n < 10 && !m_bStop) {
         try {
            Thread.sleep(100);
         } catch (Exception ignored) {
         }
         ++n;
      }
      return m_bStop;
   }

   /**
    * bClose also closes the response stream first; onUnbind uses it while a worker may be reading.
    */
   private void disconnect(boolean bClose) {
      if (m_conn != null) {
         if (bClose) {
            try {
               m_conn.getInputStream().close();
            } catch (Exception ignored) {
            }
         }
         m_conn.disconnect();
         m_conn = null;
      }
   }

   private void doIt(boolean bDL) {
      if (bDL) // download
         update(true);
      else // install
         install();
   }

   /**
    * Makes up to 20 attempts and resumes by sending a Range header from the temp file's current
    * length. Offset plus the server's content length must equal the expected size, or the temp
    * file is deleted and the next attempt starts from zero. Example: expected 5,000,000 with
    * 2,000,000 on disk and a 206 of 3,000,000 matches and starts at 40 percent; a 200 resending
    * all 5,000,000 gives 7,000,000, so the file is deleted and fetched again.
    */
   private void download() {
      if (m_bStop) {
         stop();
         return;
      }
      int nRetry = 20;
      boolean bOK = false;
      InputStream is = null;
      OutputStream os = null;
      m_conn = null;
      for (int nRetry2 = 0; nRetry2 < nRetry; ++nRetry2) {
         try {
            if (nRetry2 > 0)
               if (delay())
                  break;
            int nFile = (int) getFileSize(m_sTemp);
            initConn(m_sURL);
            if (nFile > 0) {
               m_conn.setRequestProperty("Range", "bytes=" + nFile + "-");
            }
            m_conn.connect();
            if (m_bStop)
               break;
            int code = m_conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
               continue;
            int len = m_conn.getContentLength();
            // Without a content length the target size cannot be checked, so the attempt is
            // retried.
            if (len < 0)
               continue;
            int nTarget = nFile + len;
            if (m_nFileSize != nTarget) {
               delFile(m_sTemp);
               continue;
            }
            int nPro = 0;
            if (nFile > 0) {
               // The long multiply keeps nFile * 100 from overflowing int once nFile passes
               // 21,474,836 bytes.
               nPro = (int) ((long) nFile * 100 / nTarget);
            }
            if (nFile == 0)
               delTemp(true);
            doNotify(nPro);
            long tm = Util.rnow();
            byte[] buf = getBuf();
            if (nFile < nTarget) {
               // Opened in append mode so the resumed bytes follow the ones already on disk.
               os = new FileOutputStream(new File(m_sTemp), true);
               is = m_conn.getInputStream();
               int nRead;
               while (!m_bStop && (nRead = is.read(buf)) != -1) {
                  os.write(buf, 0, nRead);
                  nFile += nRead;
                  int n = (int) ((long) nFile * 100 / nTarget);
                  // Progress updates only when the percentage changed and more than 333 ms passed
                  // since the last update.
                  if (nPro != n && Util.rnow() - tm > 333) {
                     nPro = n;
                     doNotify(nPro);
                     tm = Util.rnow();
                  }
                  if (DEBUG) Thread.sleep(100);
               }
               is.close();
               is = null;
               os.flush();
               os.close();
               os = null;
            }
            // An incomplete file leaves the loop running; after a stop the next delay() returns
            // true and ends it.
            if (nFile == nTarget) {
               bOK = checkApk(true);
               if (bOK)
                  renameFile();
               else
                  delFile(m_sTemp);
               break;
            }
         } catch (Exception ignored) {
         } finally {
            if (is != null) {
               try {
                  is.close();
               } catch (Exception ignored) {
               }
            }
            if (os != null) {
               try {
                  os.flush();
                  os.close();
               } catch (Exception ignored) {
               }
            }
            disconnect(false);
         }
      }
      // 101 reports success, -2 a user stop and 102 a failure; see doNotify.
      doNotify(bOK ? 101 : (m_bStop ? -2 : 102));
      if (bOK)
         sendMsg(MSG_SUCCESS);
      else
         stop();
   }

   private byte[] getBuf() {
      if (m_buf == null)
         m_buf = new byte[64 * 1024];
      return m_buf;
   }

   /**
    * Uses internal storage when external storage is not mounted, otherwise the app's external
    * files folder on V6P or the public Download folder, and creates the chosen folder.
    */
   private void getDir() {
      m_bMounted = "mounted".equals(Environment.getExternalStorageState());
      m_sDLDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/";
      m_sDir = !m_bMounted ? getFilesDir().getAbsolutePath() + '/' : (Util.V6P ? getExternalFilesDir(null).getAbsolutePath() + '/' : m_sDLDir);
      mkDir(m_sDir);
   }

   private static long getFileSize(String sFile) {
      File f = new File(sFile);
      return f.length();
   }

   /**
    * Any text that does not parse as a float gives 0, such as an empty version field.
    */
   static float getFloat(String sFloat) {
      try {
         return Float.parseFloat(sFloat);
      } catch (Exception e) {
         return 0;
      }
   }

   private static int getInt(String sInt) {
      try {
         return Integer.parseInt(sInt);
      } catch (Exception e) {
         return 0;
      }
   }

   private String getSkipVer() {
      SharedPreferences sp = getSharedPreferences("apk", MODE_PRIVATE);
      return sp.getString(SP_SKIP_VER, "");
   }

   /**
    * Looks for any non-system package whose label starts with the app label and whose versionName
    * equals the offered version; a match makes parseReply report no update.
    */
   private boolean hasInstalled() {
      String label = Util.getAppName(getString(R.string.app_name));
      PackageManager pm = getApplicationContext().getPackageManager();
      List<PackageInfo> list = pm.getInstalledPackages(0);
      for (int i = list.size() - 1; i >= 0; --i) {
         PackageInfo pi = list.get(i);
         ApplicationInfo ai = pi.applicationInfo;
         if ((ai.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) > 0)
            continue;
         if (ai.loadLabel(pm).toString().startsWith(label)) {
            if (m_sVer.equals(pi.versionName)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Routes through the local relay when s_relayPort is positive, otherwise through ProxyUtils'
    * proxy; 10 s connect and 20 s read timeouts, no caching.
    */
   private void initConn(String strURL) throws IOException {
      URLConnection conn;
      if (DEBUG) {
         conn = new URL(strURL).openConnection();
      } else {
         if (s_relayPort > 0) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", s_relayPort));
            conn = new URL(strURL).openConnection(proxy);
         } else {
            conn = new URL(strURL).openConnection(ProxyUtils.getProxy());
         }
      }
      m_conn = (HttpURLConnection) conn;
      m_conn.setConnectTimeout(10 * 1000);
      m_conn.setReadTimeout(20 * 1000);
      m_conn.setUseCaches(false);
      m_conn.setRequestProperty("User-Agent", UA);
      m_conn.setRequestProperty("Referer", REFERER);
   }

   /**
    * On V8P without permission to request installs, saves the APK path under "sp_apk" and opens
    * the unknown-sources settings screen with request code 20; otherwise launches the installer.
    * Both paths end the session with stop().
    */
   private void install() {
      if (Util.V8P && !getPackageManager().canRequestPackageInstalls()) {
         SharedPreferences.Editor spe = getSharedPreferences("apk", MODE_PRIVATE).edit();
         spe.putString("sp_apk", m_sFile);
         spe.commit();
         AppManager.currentActivity().startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())), 20);
      } else {
         install(m_sFile);
      }
      stop();
   }

   /**
    * On V7P passes a FileProvider content URI with a read grant, older versions a file URI;
    * failures to start the installer are ignored.
    */
   static void install(String sFile) {
      File f = new File(sFile);
      Intent intent = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Context ctx = AppManager.currentActivity();
      if (Util.V7P) {
         intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).setDataAndType(FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileProvider", f), "application/vnd.android.package-archive");
      } else {
         intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
      }
      try {
         ctx.startActivity(intent);
      } catch (Exception ignored) {
      }
   }

   private static boolean isFileExist(String sFile) {
      File file = new File(sFile);
      return file.exists();
   }

   private static boolean mkDir(String sDir) {
      File dir = new File(sDir);
      return dir.exists() || dir.mkdirs();
   }

   private boolean needCopy() {
      return COPY_FILE && m_bMounted;
   }

   /**
    * Expects "version,size,md5,url"; split with -1 keeps trailing empty fields, so "3.5,100,abc,"
    * still has four fields with an empty URL. For version 3.5 over 3.4 and a URL ending in
    * /fgvpn-3.5.apk, m_sFile becomes m_sDir plus "fgvpn-3.5.apk" and m_sTemp that plus '.' and the
    * MD5. Returns 1, or 2 when a temp file of the full size verifies and is renamed.
    */
   private int parseReply(String sReply) {
      String[] info = sReply.split(",", -1);
      if (info.length != 4) {
         return -1;
      }
      int nRet = 0;
      m_sVer = info[0];
      if (getFloat(m_sVer) > getFloat(Util.m_sAppVer)) {
         // m_sVer stays set even when 0 is returned here.
         if (hasInstalled())
            return nRet;
         m_nFileSize = getInt(info[1]);
         m_sMD5 = info[2];
         m_sURL = info[3];
         int n = m_sURL.lastIndexOf('/');
         m_sFileName = m_sURL.substring(n + 1);
         StringBuilder sb = new StringBuilder(64);
         sb.append(m_sDir);
         sb.append(m_sFileName);
         m_sFile = sb.toString();
         sb.append('.');
         sb.append(m_sMD5);
         m_sTemp = sb.toString();
         nRet = 1;
         // A temp file of the right size but wrong hash is deleted so the download restarts from
         // zero.
         if (m_nFileSize > 0 && m_nFileSize == getFileSize(m_sTemp)) {
            if (checkApk(true)) {
               renameFile();
               nRet = 2;
            } else {
               delFile(m_sTemp);
            }
         }
      }
      return nRet;
   }

   /**
    * A copy to Download happens only after a successful rename; when copying applies, old APKs
    * already present in Download are pruned from m_sDir.
    */
   private void renameFile() {
      File tmp = new File(m_sTemp);
      File f = new File(m_sFile);
      if (tmp.renameTo(f))
         copyToDownload();
      if (needCopy())
         delTemp(false);
   }

   /**
    * True means a permission request was issued and the download must wait for afterRequestSP.
    */
   private boolean requestSP() {
      if (needCopy() && needSP()) {
         AppManager.currentActivity().requestPermissions(Util.P_WRITE, 135);
         return true;
      }
      return false;
   }

   private void sendMsg(int msg) {
      handler.sendEmptyMessage(msg);
   }

   private void setSkipVer(String ver) {
      SharedPreferences sp = getSharedPreferences("apk", MODE_PRIVATE);
      sp.edit().putString(SP_SKIP_VER, ver).apply();
   }

   private void startPD() {
      m_pd = ProgressDialog.show(AppManager.launchPad(), null,
              getString(R.string.checking_upgrade), false, false, null);
   }

   /**
    * Resets the run flags and frees the buffer. The listener is read and cleared before posting,
    * so it fires once per session, and the relay is stopped only in the fallback path.
    */
   private void stop() {
      m_bRun = m_bStop = m_bAsk = false;
      m_buf = null;
      if (m_fallback != null) {
         final FallbackListener listener = m_fallback;
         final boolean b = m_bExitNow;
         m_fallback = null;
         stopRelay();
         handler.post(() -> listener.onEnd(b));
      }
   }

   /**
    * Zeroes the port first so later initConn calls no longer route through the relay.
    */
   private static void stopRelay() {
      if (s_relayPort > 0) {
         s_relayPort = 0;
         com.zalvitia.fgv.service.Proxy.NativeStopUpdateRelay();
      }
   }

   /**
    * Starts a new worker thread for download or check and keeps it in m_thread for onUnbind to
    * interrupt.
    */
   private void update(boolean bDL) {
      m_thread = new Thread() {
         public void run() {
            if (bDL)
               download();
            else
               check();
         }
      };
      m_thread.start();
      if (bDL) {
         Util.toast(R.string.download_upgrade);
      }
   }

   /**
    * MSG_NEW asks to download when the final APK is missing; in auto mode an existing APK ends the
    * session silently, and in manual mode it falls through to the install prompt.
    */
   void _handleMessage(int msg, int arg1) {
      switch (msg) {
         case MSG_NEW:
            if (!isFileExist(m_sFile)) {
               ask(true);
               return;
            } else if (m_bAuto) {
               stop();
               return;
            }
            if (!checkApk(false)) {
               delFile(m_sFile);
               stop();
               return;
            }
            // fall through
         case MSG_SUCCESS:
            ask(false);
            break;
         case MSG_NONEW:
            alert(R.string.check_nonew);
            break;
         case MSG_FAIL:
            alert(R.string.check_failed);
            break;
      }
   }

   /**
    * Resumes the download once the storage-permission flow started by requestSP returns.
    */
   void afterRequestSP() {
      doIt(true);
   }

   /**
    * Copies only when copying applies, no permission is needed and Download has no file of the
    * same name.
    */
   void copyToDownload() {
      if (needCopy() && !needSP() && !isFileExist(m_sDLDir + m_sFileName))
         copyToDownload(m_sFile, m_sFileName, false);
   }

   /**
    * On V10P inserts a MediaStore Downloads entry, with the APK MIME type for ".apk" names, and
    * writes through the resolver; older versions write into m_sDLDir directly. With bString true,
    * sSrc's own bytes are written as the content instead of reading a file. Any failure, or a null
    * insert URI, returns false.
    */
   boolean copyToDownload(String sSrc, String sFile, boolean bString) {
      InputStream is = null;
      OutputStream os = null;
      try {
         if (Util.V10P) {
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, sFile);
            if (sFile.endsWith(".apk"))
               values.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.android.package-archive");
            Uri insertUri = MediaStore.Downloads.getContentUri("external_primary");
            Uri uri = resolver.insert(insertUri, values);
            if (uri == null)
               return false;
            os = resolver.openOutputStream(uri);
         } else {
            os = new FileOutputStream(m_sDLDir + sFile);
         }
         if (!bString) {
            is = new FileInputStream(sSrc);
            byte[] buf = getBuf();
            int n;
            while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
         } else {
            os.write(sSrc.getBytes());
         }
         os.flush();
      } catch (Exception e) {
         return false;
      } finally {
         if (is != null) {
            try {
               is.close();
            } catch (Exception ignored) {
            }
         }
         if (os != null) {
            try {
               os.close();
            } catch (Exception ignored) {
            }
         }
      }
      return true;
   }

   /**
    * nType -1 is the foreground start notice, -2 a running notice with the proxy port, 0 to 100
    * download progress, 101 completion and 102 failure. Channels are created once on V8P; the
    * pending intents are built once, taps on ongoing notices opening StartActivity and taps on
    * results going to NotifyClickReceiver.
    */
   void doNotify(int nType) {
      final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (Util.V8P && lowChannel == null) {
         lowChannel = new NotificationChannel(NC_ID1, getString(R.string.freegate), NotificationManager.IMPORTANCE_LOW);
         lowChannel.setShowBadge(false);
         nm.createNotificationChannel(lowChannel);
         resultChannel = new NotificationChannel(NC_ID2, getString(R.string.update_result), NotificationManager.IMPORTANCE_HIGH);
         resultChannel.setShowBadge(true);
         nm.createNotificationChannel(resultChannel);
      }
      // Negative codes also count as ongoing, so they use the low channel and the launcher intent.
      boolean onGoing = nType <= 100;
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, onGoing ? NC_ID1 : NC_ID2);
      if (mainIntent == null) {
         Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(UpdateService.this, StartActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
         mainIntent = PendingIntent.getActivity(UpdateService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
         clickIntent = PendingIntent.getBroadcast(UpdateService.this, 0, new Intent(UpdateService.this, NotifyClickReceiver.class), PendingIntent.FLAG_IMMUTABLE);
      }
      int resIcon;
      String sTitle;
      String sMsg;
      if (nType < 0) {
         resIcon = R.drawable.ic_launcher;
         sTitle = String.format(getString(R.string.freegate_running), Util.m_sAppLabel);
         sMsg = nType == -2 ? (getString(ProxyUtils.PROXY_SERVER ? R.string.server_proxy_port : R.string.proxy_port) + ": " + ProxyUtils.LOCAL_PROXY_PORT) : "";
      } else {
         sTitle = getString(R.string.freegate_upgrade);
         if (onGoing) {
            resIcon = android.R.drawable.stat_sys_download;
            sMsg = getString(R.string.downloading) + " " + m_sFileName + " " + nType + "%";
            builder.setProgress(100, nType, false);
         } else {
            resIcon = nType == 101 ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error;
            sMsg = (nType == 101 ? getString(R.string.download_completed) : getString(R.string.download_failed)) + ' ' + m_sFileName;
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
         }
      }
      builder.setContentTitle(sTitle).setContentText(sMsg).setWhen(System.currentTimeMillis()).setShowWhen(true).setSmallIcon(resIcon).setContentIntent(onGoing ? mainIntent : clickIntent);
      Notification notification = builder.build();
      // Only -1 promotes the service to foreground, with the data-sync type on Q and later.
      if (nType == -1) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NT_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
         } else {
            startForeground(NT_ID, notification);
         }
      } else {
         nm.notify(NT_ID, notification);
      }
   }

   /**
    * Also cancels a pending confirm dialog once only one activity is tracked.
    */
   public boolean isRun() {
      if (m_bAsk && AppManager.size() == 1) stop();
      return m_bRun;
   }

   /**
    * Needed only on V6_9 when the write permission has not been granted.
    */
   boolean needSP() {
      return Util.V6_9 && checkSelfPermission(Util.P_WRITE[0]) != PackageManager.PERMISSION_GRANTED;
   }

   @Override
   public IBinder onBind(Intent intent) {
      return mb;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      getDir();
      doNotify(-1);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // The system does not restart the service after killing it; work starts only through the
      // bound methods.
      return START_NOT_STICKY;
   }

   /**
    * Cancels running work, then drops queued messages and runnables so no dialog or listener call
    * runs after unbinding.
    */
   @Override
   public boolean onUnbind(Intent intent) {
      if (!m_bStop) {
         m_bStop = true;
         disconnect(true);
         if (m_thread != null) m_thread.interrupt();
      }
      handler.removeCallbacksAndMessages(null);
      stopRelay();
      stopForeground(true);
      return super.onUnbind(intent);
   }

   /**
    * Runs in auto mode and parses the given reply on a worker thread, an empty reply counting as
    * failure. A newer, unskipped release opens askFallback; anything else calls stop(), which
    * reports exit-now false.
    */
   public void startFallbackUpdate(final String sReply, FallbackListener listener) {
      m_bRun = true;
      m_bStop = false;
      m_bAuto = true;
      m_bExitNow = false;
      m_fallback = listener;
      m_thread = new Thread() {
         @Override
         public void run() {
            int result = sReply.isEmpty() ? -1 : parseReply(sReply);
            if (result > 0) {
               if (!m_sVer.equals(getSkipVer())) {
                  // Install directly when the temp file was already complete or an APK file
                  // exists.
                  final boolean bInstall = result > 1 || isFileExist(m_sFile) && checkApk(false);
                  handler.post(() -> askFallback(bInstall));
                  return;
               }
            }
            UpdateService.this.stop();
         }
      };
      m_thread.start();
   }

   /**
    * Manual checks show a progress dialog, which check() closes when it finishes.
    */
   public void startUpdate(boolean bAuto) {
      m_bRun = true;
      m_bStop = false;
      m_bAuto = bAuto;
      if (!bAuto)
         startPD();
      update(false);
   }

   /**
    * Only raises the flag; the worker loops see it and end through stop().
    */
   void stopUpdate() {
      if (isRun()) m_bStop = true;
   }
}
