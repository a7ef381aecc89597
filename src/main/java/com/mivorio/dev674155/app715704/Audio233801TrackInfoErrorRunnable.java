package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233801TrackInfoErrorRunnable implements Runnable
{
  final Audio233801 this$0;

  Audio233801TrackInfoErrorRunnable(Audio233801 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. Dialog 3 is removed and dialog 2 is never shown.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
