/*
 * Refresh listener bound to one Twitter20064. On each refresh it reads refreshState.isActive() at
 * call time and calls onRefreshActive when true, onRefreshInactive otherwise.
 */
package com.mivorio.dev295341.app292358;

final class TwitterRefreshAction20064 implements TwitterRefreshListener {

    final Twitter20064 twitter;

    TwitterRefreshAction20064(Twitter20064 twitter) {
        this.twitter = twitter;
    }

    @Override
    public final void onRefresh() {
        if (twitter.refreshState.isActive()) {
            twitter.onRefreshActive();
        } else {
            twitter.onRefreshInactive();
        }
    }

}
