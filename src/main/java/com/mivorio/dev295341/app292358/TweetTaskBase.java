package com.mivorio.dev295341.app292358;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Background task that loads tweets for a feed screen.
 *
 * It builds an application-only twitter4j client from the consumer key and secret, runs the
 * subclass's searchTweets and hands the TweetItems, or the failure, to the screen of queryConfig.
 */
abstract class TweetTaskBase extends AsyncTask<String, Void, List> {
    final ConcurrentHashMap imageCache;
    final SearchQueryHolder queryConfig;
    final String oauthKey, oauthSecret;
    final String restBaseUrl, tokenUrl;
    final Paging paging;
    final boolean adFreeMode;
    private volatile TwitterException error = null;

    TweetTaskBase(ConcurrentHashMap imageCache,
            SearchQueryHolder queryConfig, String oauthKey, String oauthSecret,
            String restBaseUrl, String tokenUrl,
            Paging paging, boolean adFreeMode) {
        this.imageCache = imageCache;
        this.queryConfig = queryConfig;
        this.oauthKey = oauthKey;
        this.oauthSecret = oauthSecret;
        this.restBaseUrl = restBaseUrl;
        this.tokenUrl = tokenUrl;
        this.paging = paging;
        this.adFreeMode = adFreeMode;
    }

    public abstract List searchTweets(Twitter twitter, String... params);

    @Override
    protected final List doInBackground(String... params) {
        Twitter twitter = null;

        // Search needs an application-only bearer token. Without one, searchTweets gets a null
        // client and returns an empty list.
        if (!isCancelled()) {
            ConfigurationBuilder builder = new ConfigurationBuilder()
                    .setApplicationOnlyAuthEnabled(true)
                    .setOAuthConsumerKey(oauthKey)
                    .setOAuthConsumerSecret(oauthSecret)
                    .setRestBaseURL(restBaseUrl)
                    .setOAuth2TokenURL(tokenUrl);
            twitter = new TwitterFactory(builder.build()).getInstance();

            try {
                twitter.getOAuth2Token();
            } catch (TwitterException te) {
                handleError(te);
                twitter = null;
            }
        }

        return searchTweets(twitter, params);
    }

    /** Turns statuses into TweetItems with the author's picture; null gives an empty list. */
    List processTweets(List statuses, Twitter twitter) {
        ArrayList<TweetItem> tweets = new ArrayList<TweetItem>();

        if (statuses != null) {
            for (Object item : statuses) {
                twitter4j.Status status = (twitter4j.Status) item;
                User user = status.getUser();
                tweets.add(new TweetItem(status, user != null ? user.getProfileImageURL() : null));
            }
        }

        return tweets;
    }

    /** Keeps the failure; the screen is told once the task is done. */
    void handleError(TwitterException te) {
        error = te;
    }

    @Override
    protected final void onPostExecute(List tweets) {
        queryConfig.setActive(false);

        if (error != null) {
            queryConfig.screen.onSearchFailed(error);
        } else {
            queryConfig.screen.onTweetsLoaded(tweets);
        }
    }

    @Override
    protected final void onCancelled() {
        queryConfig.setActive(false);
    }

}
