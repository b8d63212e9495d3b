package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20060_config. */
public final class Twitter20060 extends TwitterFeedActivity {

    public Twitter20060() {
        super(R.array.Twitter20060_config);
        refreshAction = new TwitterRefreshAction20060(this);
    }

}
