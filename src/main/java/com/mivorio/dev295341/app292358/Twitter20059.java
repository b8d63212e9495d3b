package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20059_config. */
public final class Twitter20059 extends TwitterFeedActivity {

    public Twitter20059() {
        super(R.array.Twitter20059_config);
        refreshAction = new TwitterRefreshAction20059(this);
    }

}
