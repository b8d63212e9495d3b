/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the
 * activity as the context.
 */
package com.mivorio.dev295341.app292358;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
     final Podcast17333 podcast;

     UnableToGetInfoRunnable(Podcast17333 podcast) {
          this.podcast = podcast;
     }

     public void run() {
          this.podcast.removeDialog(3);
          Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
     }
}
