/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying the track info could
 * not be retrieved.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233852TrackInfoErrorRunnable
  implements Runnable
{
  final Audio233852 owner;

  Audio233852TrackInfoErrorRunnable(Audio233852 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
