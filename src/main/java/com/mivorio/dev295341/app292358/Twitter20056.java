package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20056_config. */
public final class Twitter20056 extends TwitterFeedActivity {

    public Twitter20056() {
        super(R.array.Twitter20056_config);
        refreshAction = new TwitterRefreshAction20056(this);
    }

}
