package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20053_config. */
public final class Twitter20053 extends TwitterFeedActivity {

    public Twitter20053() {
        super(R.array.Twitter20053_config);
        refreshAction = new TwitterRefreshAction20053(this);
    }

}
