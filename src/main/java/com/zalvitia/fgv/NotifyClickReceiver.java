package com.zalvitia.fgv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** A click on an update result notification brings the app to the front. */
public class NotifyClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startActivity(new Intent(context, StartActivity.class).setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
    }
}
