package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20055_config. */
public final class Twitter20055 extends TwitterFeedActivity {

    public Twitter20055() {
        super(R.array.Twitter20055_config);
        refreshAction = new TwitterRefreshAction20055(this);
    }

}
