package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20069_config. */
public final class Twitter20069 extends TwitterFeedActivity {

    public Twitter20069() {
        super(R.array.Twitter20069_config);
        refreshAction = new TwitterRefreshAction20069(this);
    }

}
