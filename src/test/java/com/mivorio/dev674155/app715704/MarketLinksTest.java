package com.mivorio.dev674155.app715704;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import java.util.Arrays;
import java.util.Collection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A store row of the home list opens its store page, or its web address when no store app answers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MarketLinksTest {
    private final String row;

    public MarketLinksTest(String row) {
        this.row = row;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> rows() {
        // One run per store row name. Each name is both an entry of activity_000_classes and the
        // prefix of a string resource.
        return Arrays.asList(new Object[][]{{"Market192263"}, {"Market192264"}});
    }

    @Test
    public void rowSendsTheMarketIntent() throws Exception {
        Intent sent = clickRow();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("market://" + sublink(), sent.getDataString());
    }

    @Test
    public void fallsBackToTheWebAddressWithoutAStoreApp() throws Exception {
        String web = "http://play.google.com/store/apps/" + sublink();
        // Registers an activity only for the web intent, so the market intent stays unresolved.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // Makes starting an unresolved intent fail, which is what triggers the fallback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertEquals(web, clickRow().getDataString());
    }

    private String sublink() {
        Application app = RuntimeEnvironment.getApplication();
        // The string resource named row + "_sublink" holds the path shared by both addresses.
        return app.getString(app.getResources().getIdentifier(row + "_sublink", "string", app.getPackageName()));
    }

    private Intent clickRow() throws Exception {
        Activity home = AppLauncher.launch().get();
        ListView list = home.findViewById(android.R.id.list);
        // The row's position is its index in the class-name array. A name missing from the array
        // gives -1, and getView then fails.
        int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes)).indexOf(row);
        // Clicks with a view the adapter builds for that position, passing the position as the id
        // too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(home).getNextStartedActivity();
    }
}
