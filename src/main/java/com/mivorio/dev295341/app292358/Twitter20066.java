package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20066_config. */
public final class Twitter20066 extends TwitterFeedActivity {

    public Twitter20066() {
        super(R.array.Twitter20066_config);
        refreshAction = new TwitterRefreshAction20066(this);
    }

}
