package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20074_config. */
public final class Twitter20074 extends TwitterFeedActivity {

    public Twitter20074() {
        super(R.array.Twitter20074_config);
        refreshAction = new TwitterRefreshAction20074(this);
    }

}
