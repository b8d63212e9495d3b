/*
 * Refresh listener bound to one Twitter20074. On each refresh it reads refreshState.isActive() at
 * call time and calls onRefreshActive when true, onRefreshInactive otherwise.
 */
package com.mivorio.dev295341.app292358;

final class TwitterRefreshAction20074 implements TwitterRefreshListener {

    final Twitter20074 twitter;

    TwitterRefreshAction20074(Twitter20074 twitter) {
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
