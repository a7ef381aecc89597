package com.mivorio.dev674155.app715704;

import android.widget.AdapterView;

/**
 * ActionBar list activity
 */
public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

}
