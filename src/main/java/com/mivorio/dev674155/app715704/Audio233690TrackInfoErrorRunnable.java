package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233690TrackInfoErrorRunnable implements Runnable {
  final /* synthetic */ Audio233690 this$0;

  Audio233690TrackInfoErrorRunnable(Audio233690 this$0) {
    this.this$0 = this$0;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
