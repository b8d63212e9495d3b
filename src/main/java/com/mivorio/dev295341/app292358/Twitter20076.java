package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20076_config. */
public final class Twitter20076 extends TwitterFeedActivity {

    public Twitter20076() {
        super(R.array.Twitter20076_config);
        refreshAction = new TwitterRefreshAction20076(this);
    }

}
