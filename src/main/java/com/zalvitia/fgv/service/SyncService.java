package com.zalvitia.fgv.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.UUID;

/** Started with the browser: makes sure the client id exists, then stops. */
public class SyncService extends Service {
	private static final String SP_NAME = "sync";
	private static final String SP_CLIENT_ID = "client_id";

	/** A random UUID made on first use and kept across starts. */
	public static synchronized String getClientId(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		String id = sp.getString(SP_CLIENT_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			sp.edit().putString(SP_CLIENT_ID, id).apply();
		}
		return id;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		getClientId(this);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
