package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20065_config. */
public final class Twitter20065 extends TwitterFeedActivity {

    public Twitter20065() {
        super(R.array.Twitter20065_config);
        refreshAction = new TwitterRefreshAction20065(this);
    }

}
