package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20064_config. */
public final class Twitter20064 extends TwitterFeedActivity {

    public Twitter20064() {
        super(R.array.Twitter20064_config);
        refreshAction = new TwitterRefreshAction20064(this);
    }

}
