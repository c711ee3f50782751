/*
 * Drives the bookmark and history popups through the screen's public handlers and the dialogs they
 * open, and checks both the shown ListView and the app's database after each step. The popup
 * helper waits for a newly shown popup window, choose acts on an entry's action dialog, and fill
 * completes an add or edit dialog. The import test builds a second copy of the app from a context
 * wrapper with another package name and database file, its own DataProvider registered under that
 * copy's authority, and a package record in the package manager shadow. It then runs the more-menu
 * import items against that copy.
 */
package com.zalvitia.fgv;

import static com.zalvitia.fgv.AppHost.click;
import static com.zalvitia.fgv.AppHost.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.comfreedomdoor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** The bookmark and history lists, and import from another installed copy. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowVpnBuilder.class)
public class BookmarkTest extends UiTest {
    /**
     * Package name of the second copy; it also prefixes that copy's database file and forms its
     * provider authority OTHER + ".data".
     */
    private static final String OTHER = "com.comfreedomdoor.old";
    /** Runs the action and then the main looper until the list it opens is showing; returns the list's view. */
    private View popup(Runnable open) {
        // Remembering the current popup lets the wait tell a newly opened one from an older one
        // still reported as latest; without it the wait could end at once on a popup left from an
        // earlier open.
        PopupWindow before = shadowOf(host.app).getLatestPopupWindow();
        open.run();
        AppHost.runUntil(() -> shadowOf(host.app).getLatestPopupWindow() != before && shadowOf(host.app).getLatestPopupWindow().isShowing(), 10);
        return shadowOf(host.app).getLatestPopupWindow().getContentView();
    }

    private static List<String> titles(ListView lv) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); ++i) {
            // Every item must be a HisBkBase or the cast throws; the list comes back in adapter
            // order, which is the shown order.
            list.add(((HisBkBase)lv.getItemAtPosition(i)).getTitle());
        }
        return list;
    }

    /** Clicks the list entry with that title, then a button of the dialog it opens. */
    private static void choose(ListView lv, String title, int button) {
        // The position is looked up in the current shown order, so it stays right after
        // re-sorting, edits or deletions.
        lv.performItemClick(null, titles(lv).indexOf(title), 0);
        // As the calls below use it, NEGATIVE on the entry dialog edits, NEUTRAL deletes and
        // POSITIVE browses.
        click(dialog(), button);
    }

    private static void fill(String title, String url) {
        ((EditText)dialog().findViewById(R.id.etTitle)).setText(title);
        ((EditText)dialog().findViewById(R.id.etUrl)).setText(url);
        // Acts on whichever dialog is showing, so it must follow a call that opened an add or edit
        // dialog.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void bookmarkListSortsInFourOrders() {
        // The insertion order matches neither title sort, so the unsorted listing shows that
        // entries appear in insertion order.
        LaunchPad.m_db.addBookmark("Beta", "http://c.example/");
        LaunchPad.m_db.addBookmark("alpha", "http://b.example/");
        LaunchPad.m_db.addBookmark("Gamma", "http://a.example/");
        View v = popup(() -> pad.mgrBookmark(null));
        ListView lv = v.findViewById(R.id.lvList);
        assertEquals(Arrays.asList("Beta", "alpha", "Gamma"), titles(lv));
        // Expected lists for the sort menu's items 0 to 3: titles ascending ignoring case, titles
        // descending, then URL ascending (a, b, c); the fourth matches both URL descending and
        // insertion order, which this data cannot tell apart.
        String[][] orders = {{"alpha", "Beta", "Gamma"}, {"Gamma", "Beta", "alpha"}, {"Gamma", "alpha", "Beta"}, {"Beta", "alpha", "Gamma"}};
        for (int i = 0; i < 4; ++i) {
            // The sort choice dialog is opened by clicking the popup's title bar, once per round.
            v.findViewById(R.id.tvTitle).performClick();
            shadowOf(dialog()).clickOnItem(i);
            assertEquals(Arrays.asList(orders[i]), titles(lv));
        }
    }

    @Test
    public void bookmarkAddedEditedDeletedBrowsedAndCleared() {
        LaunchPad.m_db.addBookmark("News", "http://news.example/");
        View v = popup(() -> pad.mgrBookmark(null));
        ListView lv = v.findViewById(R.id.lvList);
        pad.addBookmark2(null);
        assertEquals("http://", ((EditText)dialog().findViewById(R.id.etUrl)).getText().toString());
        fill("Mail", "http://mail.example/");
        assertEquals(Arrays.asList("News", "Mail"), titles(lv));
        // The header shows the count in parentheses and follows additions while the popup is open.
        assertEquals(pad.getString(R.string.bookmark) + " (2)", ((TextView)v.findViewById(R.id.tvTitle)).getText().toString());

        // Title and URL are edited in separate rounds so each change is checked on its own; the
        // second round has to find the entry by its new title.
        choose(lv, "News", AlertDialog.BUTTON_NEGATIVE);      // edit the title
        fill("Daily", "http://news.example/");
        choose(lv, "Daily", AlertDialog.BUTTON_NEGATIVE);     // edit the URL
        fill("Daily", "http://daily.example/");
        choose(lv, "Mail", AlertDialog.BUTTON_NEUTRAL);       // delete
        // Both the database and the open list must show the edited entry and the deletion.
        assertEquals(1, LaunchPad.m_db.getBookmark().size());
        assertEquals("Daily", LaunchPad.m_db.getBookmark().get(0).getTitle());
        assertEquals("http://daily.example/", LaunchPad.m_db.getBookmark().get(0).getUrl());
        assertEquals(Collections.singletonList("Daily"), titles(lv));

        choose(lv, "Daily", AlertDialog.BUTTON_POSITIVE);     // browse
        // Browsing an entry closes the popup and loads its URL into the current tab.
        assertFalse(shadowOf(host.app).getLatestPopupWindow().isShowing());
        assertEquals("http://daily.example/", shadowOf(LaunchPad.curWV()).getLastLoadedUrl());

        // Browsing closed the popup, so it is reopened; the list count dropping to 0 shows the
        // open list follows a clear.
        v = popup(() -> pad.mgrBookmark(null));
        pad.clearBookmark(null);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(LaunchPad.m_db.getBookmark().isEmpty());
        assertEquals(0, ((ListView)v.findViewById(R.id.lvList)).getCount());
    }

    @Test
    public void historyListedBrowsedDeletedAndCleared() {
        LaunchPad.m_db.addHistory("One", "http://one.example/");
        LaunchPad.m_db.addHistory("Two", "http://two.example/");
        View v = popup(() -> pad.popHistory(null));
        ListView lv = v.findViewById(R.id.lvList);
        assertEquals(pad.getString(R.string.history) + " (2)", ((TextView)v.findViewById(R.id.tvTitle)).getText().toString());
        // Deleting from history works like deleting a bookmark: the open list and the database
        // each drop to one entry.
        choose(lv, "One", AlertDialog.BUTTON_NEUTRAL);        // delete
        assertEquals(Collections.singletonList("Two"), titles(lv));
        assertEquals(1, LaunchPad.m_db.getHistory().size());
        choose(lv, "Two", AlertDialog.BUTTON_POSITIVE);       // browse
        assertFalse(shadowOf(host.app).getLatestPopupWindow().isShowing());
        assertEquals("http://two.example/", shadowOf(LaunchPad.curWV()).getLastLoadedUrl());

        v = popup(() -> pad.popHistory(null));
        pad.clearHistory(null);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(LaunchPad.m_db.getHistory().isEmpty());
        assertEquals(0, ((ListView)v.findViewById(R.id.lvList)).getCount());
    }

    /** Another installed copy of the app: this app's DataProvider over that copy's own database and settings. */
    private static final class OtherCopy extends ContextWrapper {
        OtherCopy(Context base) {
            super(base);
        }

        /**
         * Code that asks this context for its package name sees the other copy.
         */
        @Override
        public String getPackageName() {
            return OTHER;
        }

        @Override
        public File getDatabasePath(String name) {
            return super.getDatabasePath(OTHER + "-" + name);
        }
    }

    private void chooseFromMoreMenu(int item) {
        pad.moreMenu(null);
        // Items are chosen by index on the more-menu list; 50 ms of looper time then lets the
        // confirmation dialog show before it is accepted.
        shadowOf(dialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Waits for the dialog carrying the "imported" text, so the import has run before the
        // caller checks its results.
        AppHost.waitDialog(pad.getString(R.string.imported));
    }

    @Test
    public void bookmarksAndSettingsImportedFromAnotherCopy() {
        Context other = new OtherCopy(host.app);
        // The other copy's bookmarks are written straight into its database through the wrapper;
        // one shares a URL with this copy's bookmark.
        LocalStoreDB db = new LocalStoreDB(other);
        db.addBookmark("Theirs", "http://shared.example/");
        db.addBookmark("Only theirs", "http://only.example/");
        db.close();
        // commit is synchronous, so the value is stored before the import reads it.
        PreferenceManager.getDefaultSharedPreferences(other).edit().putString("sp_backkey", "2").commit();
        VPNListActivity.setList(other, true, Set.of("com.example.app"));
        DataProvider provider = new DataProvider();
        ProviderInfo info = new ProviderInfo();
        info.authority = OTHER + ".data";
        // attachInfo binds the provider to the wrapper, so it serves the other copy's database and
        // settings; registration makes the authority resolvable through the content resolver.
        provider.attachInfo(other, info);
        ShadowContentResolver.registerProviderInternal(info.authority, provider);
        PackageInfo pi = new PackageInfo();
        pi.packageName = OTHER;
        pi.versionName = "2.5";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = OTHER;
        pi.applicationInfo.nonLocalizedLabel = "FG Browser 2.5";
        // Installing the package record makes the other copy appear as an installed package to the
        // package manager.
        shadowOf(host.app.getPackageManager()).installPackage(pi);
        // Same URL as "Theirs" under another title, to show that the merge keeps this copy's
        // title.
        LaunchPad.m_db.addBookmark("Mine", "http://shared.example/");

        chooseFromMoreMenu(2);      // import bookmarks: merged, this copy's title kept
        List<Bookmark> list = LaunchPad.m_db.getBookmark();
        // Merged result: the shared URL once, titled "Mine", then the other copy's unique bookmark
        // appended.
        assertEquals(2, list.size());
        assertEquals("Mine", list.get(0).getTitle());
        assertEquals("http://only.example/", list.get(1).getUrl());

        chooseFromMoreMenu(1);      // import settings and VPN rules, applied at once
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(host.app).getString("sp_backkey", null));
        assertEquals(Collections.singletonList("com.example.app"), VPNListActivity.getList(host.app, true));
        View menu = pad.findViewById(R.id.llHomeMenu);
        // The menu starts hidden; back opening it shows that the imported back-key mode "2" took
        // effect without a restart.
        assertFalse(menu.isShown());
        back();
        assertTrue(menu.isShown());
    }
}
