/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233690TrackInfoErrorRunnable implements Runnable {
  final Audio233690 owner;

  Audio233690TrackInfoErrorRunnable(Audio233690 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
