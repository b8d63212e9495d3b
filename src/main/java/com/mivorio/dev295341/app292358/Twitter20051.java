package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20051_config. */
public final class Twitter20051 extends TwitterFeedActivity {

    public Twitter20051() {
        super(R.array.Twitter20051_config);
        refreshAction = new TwitterRefreshAction20051(this);
    }

}
