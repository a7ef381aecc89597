package com.mivorio.dev674155.app715704;

import android.widget.AdapterView;

/**
 * ActionBarListDashboardActivity
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {

}
