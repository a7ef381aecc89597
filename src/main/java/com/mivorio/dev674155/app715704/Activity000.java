/*
 * Builds the home list from the activity_000_classes array and turns a tapped row into either a
 * started page or a runIntent call. The entries field links the two steps: setContentView fills it
 * and derives one title per entry in the same order, and onItemClick maps a row position back into
 * it.
 */
package com.mivorio.dev674155.app715704;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home list ("activity 000"): one row per entry of activity_000_classes. A row opens its page,
 * or runs the intent of a store link.
 */
public class Activity000 extends ActionBarListDashboardActivity {
    private String[] entries;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
        entries = getResources().getStringArray(R.array.activity_000_classes);
        List<String> titles = new ArrayList<>();
        for (String entry : entries) {
            // pages carry <Entry>_activity_title, store links <Entry>_title
            int id = getResources().getIdentifier(entry + "_activity_title", "string", getPackageName());
            if (id == 0) {
                id = getResources().getIdentifier(entry + "_title", "string", getPackageName());
            }
            // An entry with neither string makes both lookups return 0, and getString(0) then
            // throws, so each entry needs one of the two.
            titles.add(getString(id));
        }
        ListView list = findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Class<?> entry = Class.forName(getPackageName() + "." + entries[position]);
            if (Activity.class.isAssignableFrom(entry)) {
                startActivity(new Intent(this, entry));
            } else {
                // An entry that is not an activity needs a public no-argument constructor and a
                // public runIntent(Context) method; the new instance receives this activity.
                entry.getMethod("runIntent", Context.class).invoke(entry.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, including an exception thrown inside runIntent, is rethrown
            // unchecked with the entry name as its message.
            throw new IllegalStateException(entries[position], e);
        }
    }
}
