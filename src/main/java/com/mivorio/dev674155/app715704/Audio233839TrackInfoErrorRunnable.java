/*
 * Handles a failed track-info lookup by closing dialog 3 on the host and showing the
 * unable-to-get-track-info message as a long toast.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233839TrackInfoErrorRunnable
        implements Runnable
{
    final Audio233839 host;

    Audio233839TrackInfoErrorRunnable(Audio233839 host)
    {
        super();
        this.host = host;
    }

    @Override
    public final void run()
    {
        host.removeDialog(3);
        Toast.makeText(host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
