/*
 * Relays data-set notices to the chooser view: a change reported to this observer calls
 * notifyDataSetChanged on the view's b member, and an invalidation calls notifyDataSetInvalidated
 * on it.
 */
package com.mivorio.dev295341.app292358;

import android.database.DataSetObserver;

final class AdapterDataObserver extends DataSetObserver{

    final ActivityChooserView view;

    AdapterDataObserver(ActivityChooserView activitychooserview){
        final ActivityChooserView adapterview = activitychooserview;
        view = adapterview;
    }

    @Override
    public final void onChanged(){
        super.onChanged();
        view.b.notifyDataSetChanged();
    }

    @Override
    public final void onInvalidated(){
        super.onInvalidated();
        view.b.notifyDataSetInvalidated();
    }
}
