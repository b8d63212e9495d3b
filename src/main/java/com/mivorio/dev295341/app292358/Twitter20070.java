package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20070_config. */
public final class Twitter20070 extends TwitterFeedActivity {

    public Twitter20070() {
        super(R.array.Twitter20070_config);
        refreshAction = new TwitterRefreshAction20070(this);
    }

}
