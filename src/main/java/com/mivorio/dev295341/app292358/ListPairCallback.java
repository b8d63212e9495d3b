/*
 * Callback that receives two lists in one call, a list of downloads and a list of items.
 */
package com.mivorio.dev295341.app292358;

import java.util.List;

public interface ListPairCallback {
    public abstract void onListsLoaded(List listDownloads, List listItems);
}
