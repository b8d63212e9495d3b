package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20063_config. */
public final class Twitter20063 extends TwitterFeedActivity {

    public Twitter20063() {
        super(R.array.Twitter20063_config);
        refreshAction = new TwitterRefreshAction20063(this);
    }

}
