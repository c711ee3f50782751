package com.zalvitia.fgv.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a download into the public Download collection: a pending MediaStore item on Q and
 * later, published on close, or a file in the Download directory before Q.
 */
public class DownloadOutputStream extends OutputStream {
	private final ContentResolver m_resolver;
	private final OutputStream m_out;
	private Uri m_uri;
	private File m_file;
	private String m_name;

	public DownloadOutputStream(Context context, String fileName, String mimeType) throws IOException {
		m_resolver = context.getContentResolver();
		m_name = fileName;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			if (mimeType != null)
				values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
			values.put(MediaStore.MediaColumns.IS_PENDING, 1);
			m_uri = m_resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
			if (m_uri == null)
				throw new IOException("cannot create " + fileName);
			// The store may rename the item when the name is taken.
			try (Cursor c = m_resolver.query(m_uri, new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
				if (c != null && c.moveToFirst() && c.getString(0) != null)
					m_name = c.getString(0);
			}
			m_out = m_resolver.openOutputStream(m_uri);
			if (m_out == null)
				throw new IOException("cannot open " + m_uri);
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			dir.mkdirs();
			m_file = new File(dir, fileName);
			for (int i = 1; m_file.exists(); ++i)
				m_file = new File(dir, numbered(fileName, i));
			m_name = m_file.getName();
			m_out = new FileOutputStream(m_file);
		}
	}

	/** "a.txt" with 2 gives "a (2).txt". */
	private static String numbered(String name, int n) {
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot) : name + " (" + n + ")";
	}

	/** The place shown to the user: "Download/" and the name the item got. */
	public String finalName() {
		return Environment.DIRECTORY_DOWNLOADS + "/" + m_name;
	}

	public Uri getItemUri() {
		return m_uri;
	}

	public String getAbsolutePath() {
		return m_file != null ? m_file.getAbsolutePath() : null;
	}

	@Override
	public void write(int b) throws IOException {
		m_out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		m_out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		m_out.flush();
	}

	/** Closes the stream and publishes the item. */
	@Override
	public void close() throws IOException {
		m_out.close();
		if (m_uri != null) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.IS_PENDING, 0);
			m_resolver.update(m_uri, values, null, null);
		}
	}

	/** Removes the saved item or file. */
	public void delete() {
		if (m_uri != null)
			m_resolver.delete(m_uri, null, null);
		else if (m_file != null)
			m_file.delete();
	}

	/** Closes quietly and removes what was written, after a failure. */
	public void cleanup() {
		try {
			m_out.close();
		} catch (IOException ignored) {
		}
		delete();
	}
}
