/*
 * Dismisses the owner's dialog 3, then shows a long toast with the unable_to_get_track_info string
 * resource.
 */
package com.mivorio.dev674155.app715704;

import android.widget.Toast;

final class Audio233828ErrorRunnable implements Runnable {
    final Audio233828 owner;
    Audio233828ErrorRunnable(Audio233828 owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
