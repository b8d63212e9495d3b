package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20054_config. */
public final class Twitter20054 extends TwitterFeedActivity {

    public Twitter20054() {
        super(R.array.Twitter20054_config);
        refreshAction = new TwitterRefreshAction20054(this);
    }

}
