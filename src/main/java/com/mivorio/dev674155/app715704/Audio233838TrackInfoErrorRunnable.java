package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233838TrackInfoErrorRunnable
    implements Runnable
{
    final Audio233838 this$0;

    Audio233838TrackInfoErrorRunnable(Audio233838 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
