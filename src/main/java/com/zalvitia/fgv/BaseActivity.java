package com.zalvitia.fgv;

import androidx.appcompat.app.AppCompatActivity;

/** The base of the app's screens: an AppCompat activity with the action bar of the app's theme. */
public class BaseActivity extends AppCompatActivity {
}
