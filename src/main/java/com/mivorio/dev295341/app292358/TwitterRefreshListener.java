package com.mivorio.dev295341.app292358;

/** What a Twitter feed screen's refresh fires. */
interface TwitterRefreshListener {

    public void onRefresh();

}
