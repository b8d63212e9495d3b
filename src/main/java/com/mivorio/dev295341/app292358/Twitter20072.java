package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20072_config. */
public final class Twitter20072 extends TwitterFeedActivity {

    public Twitter20072() {
        super(R.array.Twitter20072_config);
        refreshAction = new TwitterRefreshAction20072(this);
    }

}
