package com.zalvitia.fgv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The launcher: opens the browser screen and finishes. */
public class StartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, LaunchPad.class));
        finish();
    }
}
