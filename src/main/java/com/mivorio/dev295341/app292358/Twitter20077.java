package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20077_config. */
public final class Twitter20077 extends TwitterFeedActivity {

    public Twitter20077() {
        super(R.array.Twitter20077_config);
        refreshAction = new TwitterRefreshAction20077(this);
    }

}
