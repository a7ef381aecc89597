/*
 * A preference fragment whose onCreatePreferences body is empty, so it inflates and adds no
 * preferences itself.
 */
package com.mivorio.dev674155.app715704;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
  }
}
