package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233819TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Audio233819 this$0;

    Audio233819TrackInfoErrorRunnable(Audio233819 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Removes dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
