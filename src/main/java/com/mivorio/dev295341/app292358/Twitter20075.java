package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20075_config. */
public final class Twitter20075 extends TwitterFeedActivity {

    public Twitter20075() {
        super(R.array.Twitter20075_config);
        refreshAction = new TwitterRefreshAction20075(this);
    }

}
