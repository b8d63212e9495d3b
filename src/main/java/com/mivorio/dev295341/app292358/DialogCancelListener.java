package com.mivorio.dev295341.app292358;

import android.content.DialogInterface;

/**
 * Cancelling the track info dialog clears showingTrackInfo, which the showing paths set.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
     final Podcast17333 podcast;

     DialogCancelListener(Podcast17333 podcast) {
          this.podcast = podcast;
     }

     public void onCancel(DialogInterface dialog) {
          this.podcast.showingTrackInfo = false;
     }
}
