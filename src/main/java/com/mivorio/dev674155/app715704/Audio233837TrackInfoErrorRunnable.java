/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev674155.app715704:
//            Audio233837

final class Audio233837TrackInfoErrorRunnable
    implements Runnable
{

    final Audio233837 owner;

    Audio233837TrackInfoErrorRunnable(Audio233837 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
