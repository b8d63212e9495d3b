package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20061_config. */
public final class Twitter20061 extends TwitterFeedActivity {

    public Twitter20061() {
        super(R.array.Twitter20061_config);
        refreshAction = new TwitterRefreshAction20061(this);
    }

}
