package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20073_config. */
public final class Twitter20073 extends TwitterFeedActivity {

    public Twitter20073() {
        super(R.array.Twitter20073_config);
        refreshAction = new TwitterRefreshAction20073(this);
    }

}
