package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20068_config. */
public final class Twitter20068 extends TwitterFeedActivity {

    public Twitter20068() {
        super(R.array.Twitter20068_config);
        refreshAction = new TwitterRefreshAction20068(this);
    }

}
