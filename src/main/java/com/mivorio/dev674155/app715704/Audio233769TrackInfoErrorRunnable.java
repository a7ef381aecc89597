/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, using the owner
 * as the toast's context.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233769TrackInfoErrorRunnable implements Runnable {
   final Audio233769 owner;

   Audio233769TrackInfoErrorRunnable(Audio233769 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast toast;
      (toast = Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)).show();
   }
}
