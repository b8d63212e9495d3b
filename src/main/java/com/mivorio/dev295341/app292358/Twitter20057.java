package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20057_config. */
public final class Twitter20057 extends TwitterFeedActivity {

    public Twitter20057() {
        super(R.array.Twitter20057_config);
        refreshAction = new TwitterRefreshAction20057(this);
    }

}
