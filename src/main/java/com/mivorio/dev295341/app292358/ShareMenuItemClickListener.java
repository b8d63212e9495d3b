/*
 * Handles a share menu click. It builds a SearchCommand from the provider's c and d fields, asks
 * it for an intent matching the clicked item's id, and starts that intent through c when one is
 * returned.
 */
package com.mivorio.dev295341.app292358;

import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;

final class ShareMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

    final ShareActionProvider provider;

    private ShareMenuItemClickListener(ShareActionProvider provider) {
        this.provider = provider;
    }

    ShareMenuItemClickListener(ShareActionProvider provider, byte marker) {
        this(provider);
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        SearchCommand searchCommand = SearchCommand.get(provider.c, provider.d);
        Intent launchIntent;

        if ((launchIntent = searchCommand.chooseIntent(menuItem.getItemId())) != null) {
            provider.c.startActivity(launchIntent);
        }

        // Returning true marks the click as consumed even when no intent was found.
        return true;
    }
}
