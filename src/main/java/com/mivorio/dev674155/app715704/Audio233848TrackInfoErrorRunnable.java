package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233848TrackInfoErrorRunnable implements Runnable {
   final Audio233848 this$0;

   Audio233848TrackInfoErrorRunnable(Audio233848 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
