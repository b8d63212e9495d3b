package com.mivorio.dev295341.app292358;

/** Twitter feed screen; its search and keys are in R.array.Twitter20049_config. */
public final class Twitter20049 extends TwitterFeedActivity {

    public Twitter20049() {
        super(R.array.Twitter20049_config);
        refreshAction = new TwitterRefreshAction20049(this);
    }

}
