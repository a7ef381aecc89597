/*
 * Launches the home list and checks two things: it has one row per entry of activity_000_classes,
 * and the first audio page opens as an activity named after its entry, which up then finishes.
 */
package com.mivorio.dev674155.app715704;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void launcherListsEveryEntryAndARowOpensItsPageWithUpBackHome() throws Exception {
        Activity home = AppLauncher.launch().get();
        assertEquals(home.getString(R.string.app_name), ((Toolbar) home.findViewById(R.id.toolbar)).getTitle());
        String[] entries = home.getResources().getStringArray(R.array.activity_000_classes);
        // The list's row count must match the number of entries in the class-name array.
        assertEquals(entries.length, ((ListView) home.findViewById(android.R.id.list)).getAdapter().getCount());

        Activity page = AppLauncher.open(Pages.ALL[0]).get();
        // The entry name is the simple name of the activity class that opens.
        assertEquals(Pages.ALL[0], page.getClass().getSimpleName());
        // Up reports the item as handled and finishes the page back to home.
        assertTrue(shadowOf(page).clickMenuItem(android.R.id.home));
        assertTrue(page.isFinishing());
    }
}
