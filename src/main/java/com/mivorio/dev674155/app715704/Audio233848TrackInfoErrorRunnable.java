/*
 * A Runnable that removes dialog 3 from the owner and then shows the unable_to_get_track_info
 * string as a long toast, using the owner as Context.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233848TrackInfoErrorRunnable implements Runnable {
   final Audio233848 owner;

   Audio233848TrackInfoErrorRunnable(Audio233848 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
