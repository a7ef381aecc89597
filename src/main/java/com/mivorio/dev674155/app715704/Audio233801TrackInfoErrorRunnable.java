/*
 * Removes dialog 3 on the owner and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233801TrackInfoErrorRunnable implements Runnable
{
  final Audio233801 owner;

  Audio233801TrackInfoErrorRunnable(Audio233801 audio)
  {
    this.owner = audio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
