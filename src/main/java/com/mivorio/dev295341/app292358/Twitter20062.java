package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20062_config. */
public final class Twitter20062 extends TwitterFeedActivity {

    public Twitter20062() {
        super(R.array.Twitter20062_config);
        refreshAction = new TwitterRefreshAction20062(this);
    }

}
