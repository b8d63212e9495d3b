package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20067_config. */
public final class Twitter20067 extends TwitterFeedActivity {

    public Twitter20067() {
        super(R.array.Twitter20067_config);
        refreshAction = new TwitterRefreshAction20067(this);
    }

}
