package com.zalvitia.fgv;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.comfreedomdoor.R;

/** Settings: the sp_* preferences that the browser reads when this screen returns. */
public class OptionsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.options);
    }
}
