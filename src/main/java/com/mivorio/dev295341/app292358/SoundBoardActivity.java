/*
 * Lists panels from two parallel string arrays of names and titles indexed by row position, and a
 * tap starts the panel by name through ActivityLauncher. Each row asks an IconLoader backed by an
 * LruDrawableCache for its icon, and the loader's icons are recycled in onDestroy. Analytics is
 * initialised and its opt-out applied in onCreate, the screen is tracked in onStart and the
 * session ends in onStop.
 */
package com.mivorio.dev295341.app292358;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The app's start: one row per panel (R.array.activity_000_names / _titles / _icons); a tap opens
 * the panel.
 */
public class SoundBoardActivity extends SherlockListActivity
{
    /**
     * Parallel to panelTitles: row i opens panelNames[i] titled panelTitles[i], and the row count
     * comes from this array, so the titles array must be at least as long.
     */
    private String[] panelNames;
    private String[] panelTitles;
    private IconLoader iconLoader;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Analytics.init(getApplicationContext());
        Analytics.applyOptOut(this);

        panelNames = getResources().getStringArray(R.array.activity_000_names);
        panelTitles = getResources().getStringArray(R.array.activity_000_titles);
        iconLoader = new IconLoader(new LruDrawableCache(this), this);
        setListAdapter(new PanelAdapter());
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Analytics.trackScreen(this, getString(R.string.app_name));
    }

    @Override
    protected void onStop()
    {
        Analytics.endSession(this);
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        iconLoader.recycleIcons();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(final ListView list, final View view, final int position, final long id)
    {
        ActivityLauncher.startByName(this, panelNames[position], panelTitles[position]);
    }

    /**
     * Asks the icon loader for a panel's icon. A loader thread drains the queue and ends; one
     * already ending may miss this request, so each request starts a thread of its own, which
     * waits for the drain under way and takes what it left.
     */
    private void loadIcon(final ImageView view, final int position)
    {
        // The tag records which position the view shows now, since getView reuses row views for
        // other positions.
        view.setTag(Integer.valueOf(position));
        final IconRequest request = new IconRequest(iconLoader, (byte) 0);
        request.resId = position;
        request.target = new ImageViewTarget(view, position);
        // The loader's runnable is the lock around the queue, the same object every new thread
        // runs.
        synchronized(iconLoader.loadRunnable)
        {
            iconLoader.queue.add(request);
        }
        // Each request gets a new thread, and each one overwrites iconLoader.thread, so that field
        // refers only to the most recent thread.
        iconLoader.thread = new Thread(iconLoader.loadRunnable);
        iconLoader.thread.start();
    }

    private final class PanelAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return panelNames.length;
        }

        @Override
        public Object getItem(final int position)
        {
            return panelTitles[position];
        }

        @Override
        public long getItemId(final int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent)
        {
            // A row is inflated only when there is no old view to reuse.
            final View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.activity_000_row, parent, false);
            ((TextView) row.findViewById(R.id.panel_title)).setText(panelTitles[position]);
            final ImageView icon = row.findViewById(R.id.panel_icon);
            // A reused row is cleared first so it doesn't show the icon of its previous position
            // while the new one loads.
            icon.setImageDrawable(null);
            loadIcon(icon, position);
            return row;
        }
    }
}
