package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20050_config. */
public final class Twitter20050 extends TwitterFeedActivity {

    public Twitter20050() {
        super(R.array.Twitter20050_config);
        refreshAction = new TwitterRefreshAction20050(this);
    }

}
