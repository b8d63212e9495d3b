package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20071_config. */
public final class Twitter20071 extends TwitterFeedActivity {

    public Twitter20071() {
        super(R.array.Twitter20071_config);
        refreshAction = new TwitterRefreshAction20071(this);
    }

}
