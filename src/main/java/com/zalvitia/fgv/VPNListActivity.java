/*
 * Lists the launcher apps other than this one as checkable rows and keeps one of two package-name
 * sets in the default SharedPreferences. The "bl" extra picks the set and defaults to the black
 * list when absent. Each tap updates an in-memory copy of the set and writes the whole set back.
 * getList and setList let other code read or replace the same two sets.
 */
package com.zalvitia.fgv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The VPN rules: the installed apps, each checked when it is on the list. With the extra "bl" the
 * list is the black list, the apps left out of the VPN. A change is saved at once and the result
 * is OK.
 */
public class VPNListActivity extends BaseActivity {
    private static String key(boolean bl) {
        // Two separate keys keep the white list and the black list apart, so editing one never
        // changes the other.
        return bl ? "vpn_bl" : "vpn_wl";
    }

    public static List<String> getList(Context ctx, boolean bl) {
        // Copies the stored set into a new list, empty when nothing was saved; the order follows
        // the set and is not fixed.
        return new ArrayList<>(PreferenceManager.getDefaultSharedPreferences(ctx).getStringSet(key(bl), new HashSet<>()));
    }

    static void setList(Context ctx, boolean bl, Set<String> list) {
        // apply() writes asynchronously, so the call returns before the value reaches storage.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putStringSet(key(bl), list).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean bl = getIntent().getBooleanExtra("bl", true);
        // A new HashSet is made so that edits never touch the set instance returned by the
        // preferences.
        final Set<String> list = new HashSet<>(getList(this, bl));

        PackageManager pm = getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        final List<String> pkgs = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (ResolveInfo ri : apps) {
            String pkg = ri.activityInfo.packageName;
            // An app with several launcher activities is listed once, and this app is never
            // listed, so it cannot be put on either list.
            if (!pkg.equals(getPackageName()) && !pkgs.contains(pkg)) {
                pkgs.add(pkg);
                labels.add(ri.loadLabel(pm) + "\n" + pkg);
            }
        }

        final ListView lv = new ListView(this);
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        // pkgs and labels are filled in the same order, so row i of the list stands for package i.
        for (int i = pkgs.size() - 1; i >= 0; --i) {
            lv.setItemChecked(i, list.contains(pkgs.get(i)));
        }
        lv.setOnItemClickListener((parent, view, position, id) -> {
            // The list view has already toggled the row before this listener runs, so
            // isItemChecked gives the new state.
            if (lv.isItemChecked(position)) {
                list.add(pkgs.get(position));
            } else {
                list.remove(pkgs.get(position));
            }
            setList(this, bl, list);
            // OK is set on each change; leaving without any change keeps the default cancelled
            // result.
            setResult(RESULT_OK);
        });
        setContentView(lv);
    }
}
