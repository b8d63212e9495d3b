/*
 * Shows the tweets of one configured search as a list, newest first. onCreate reads the
 * configuration array, builds the SearchQueryHolder and adapter, then fires refreshAction;
 * onRefreshInactive starts a TweetSearchTask that gets that holder. The holder carries this
 * screen, which TweetTaskBase calls back through onTweetsLoaded or onSearchFailed. The tweets list
 * is shared with the adapter and grows only at its front.
 */
package com.mivorio.dev295341.app292358;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Paging;
import twitter4j.TwitterException;

/**
 * Twitter feed screen: lists the tweets of its configured search, newest first. Refresh adds the
 * tweets newer than the newest shown; tapping a tweet opens it in the Twitter app or on the web.
 *
 * Each Twitter200NN screen only names its configuration, a string-array of: search term, consumer
 * key, consumer secret, REST base URL, OAuth2 token URL, ad-free flag ("true"/"false").
 */
public abstract class TwitterFeedActivity extends SherlockListActivity {
    /**
     * Positions in the configuration string-array; AD_FREE = 5 means the array needs at least six
     * entries.
     */
    static final int SEARCH_TERM = 0, OAUTH_KEY = 1, OAUTH_SECRET = 2, REST_BASE_URL = 3, TOKEN_URL = 4, AD_FREE = 5;

    private final int configId;
    String[] config;
    boolean adFreeMode;
    /** Active while a search task runs. */
    SearchQueryHolder refreshState;
    TwitterRefreshListener refreshAction;
    private final ArrayList<TweetItem> tweets = new ArrayList<TweetItem>();
    private TweetListAdapter adapter;
    private TweetSearchTask searchTask = null;
    private int themeId = -1;

    /**
     * onCreate calls refreshAction.onRefresh() without a null check, so each subclass must assign
     * refreshAction in its constructor.
     */
    TwitterFeedActivity(int configId) {
        this.configId = configId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_list);
        Analytics.init(this);
        themeId = ActionBarHelper.getThemeIndex(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setHomeButton(actionBar, false, new ResourceLookup().getDrawableId(this, "button_grid"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        // The array must be loaded before the first refresh, because onRefreshInactive reads the
        // key, secret and both URLs from it.
        config = getResources().getStringArray(configId);
        // parseBoolean is true only for "true", in any case; any other value, such as "yes", still
        // shows the banner.
        adFreeMode = Boolean.parseBoolean(config[AD_FREE]);
        refreshState = new SearchQueryHolder(this, config[SEARCH_TERM]);

        adapter = new TweetListAdapter(this, tweets, getListView());
        setListAdapter(adapter);

        LifecycleTracker.setupLayout(this, (LinearLayout) findViewById(R.id.contentLayout));
        if (!adFreeMode) BannerHelper.setup(this);

        // The first load starts as the screen is created, after the adapter is attached, so the
        // results have a list to fill.
        refreshAction.onRefresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);
        LifecycleTracker.onStart(this);
        Analytics.trackScreen(this, getClass().getSimpleName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifecycleTracker.onResume(this);
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        LifecycleTracker.onStop(this);
        Analytics.endSession(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a late result never
        // reaches this destroyed screen.
        if (searchTask != null) searchTask.cancel(true);
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return id == ActionBarHelper.DIALOG_ABOUT ? DialogFactory.createDialog(this) : super.onCreateDialog(id);
    }

    /** A search is already running: it brings the newest tweets, so no second one is started. */
    void onRefreshActive() {
    }

    /** Starts a search; once tweets are shown, only for those newer than the newest. */
    void onRefreshInactive() {
        Paging paging = null;

        // Index 0 is the newest tweet because results are inserted at the front. For example, if
        // the top tweet has id 500, the Paging asks only for tweets with ids above 500. An empty
        // list searches without paging.
        if (!tweets.isEmpty()) {
            paging = new Paging(tweets.get(0).getId());
        }

        // The flag is set before execute. The task clears it in onPostExecute or onCancelled.
        refreshState.setActive(true);
        searchTask = new TweetSearchTask(ImageLoader.getInstance().imageCache, refreshState,
                config[OAUTH_KEY], config[OAUTH_SECRET], config[REST_BASE_URL], config[TOKEN_URL],
                paging, adFreeMode);
        searchTask.execute(refreshState.searchTerm);
    }

    void onTweetsLoaded(List newTweets) {
        // The new batch goes in front of older tweets. The adapter shares this list, so the notify
        // is all it needs to redraw.
        tweets.addAll(0, newTweets);
        adapter.notifyDataSetChanged();
        ((TextView) findViewById(android.R.id.empty)).setText(R.string.twitter_no_tweets);
    }

    void onSearchFailed(TwitterException error) {
        ((TextView) findViewById(android.R.id.empty)).setText(R.string.twitter_search_failed);
        Toast.makeText(this, R.string.twitter_search_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // position indexes the shared tweets list, so index 0 is the newest tweet.
        TweetItem tweet = adapter.getItem(position);

        if (tweet != null && tweet.hasStatus()) {
            // The Twitter app's link when it is installed, else the web page
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweet.buildUrl(true)));
            // A null result means no installed activity handles the app link, so the web address
            // from buildUrl(false) is used.
            if (getPackageManager().resolveActivity(intent, 0) == null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweet.buildUrl(false)));
            }
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.twitter_options_menu, menu);
        ActionBarHelper.addCommonMenuItems(getSupportMenuInflater(), menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh goes through refreshAction, the same path onCreate uses. The screen's class name
        // is sent as the event label.
        if (item.getItemId() == R.id.refresh) {
            refreshAction.onRefresh();
            Analytics.sendEvent("Twitter", "Refresh", getClass().getSimpleName());
            Analytics.sendEventAll("Twitter", "Refresh", null);
            return true;
        }
        // Items other than refresh fall to the shared helper first, then to the superclass.
        return ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

}
