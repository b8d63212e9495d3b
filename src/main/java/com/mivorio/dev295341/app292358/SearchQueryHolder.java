package com.mivorio.dev295341.app292358;

/**
 * The search a Twitter feed screen runs: its term, whether a search task is running, and the
 * screen that task hands its tweets or its failure back to.
 */
final class SearchQueryHolder {
    final TwitterFeedActivity screen;
    final String searchTerm;
    private boolean active = false;

    SearchQueryHolder(TwitterFeedActivity screen, String searchTerm) {
        this.screen = screen;
        this.searchTerm = searchTerm;
    }

    final boolean isActive() {
        return active;
    }

    final void setActive(boolean active) {
        this.active = active;
    }

}
