package com.mivorio.dev295341.app292358;

import android.os.AsyncTask;

/**
 * A background look-up of the information shown in a list's track-info dialog.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
