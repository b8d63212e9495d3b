/*
 * Searches for tweets matching the first parameter through the given Twitter client, optionally
 * narrowed by the paging's max and since ids. The found tweets go to the inherited processTweets.
 * A null client, cancellation or a TwitterException leaves the list null, and processTweets still
 * receives it; its result is what the method returns. A null params array skips everything and
 * returns null.
 */
package com.mivorio.dev295341.app292358;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Class to retrieve a list of tweets to display in a list
 * based on a specific query.
 * 
 * The loading of the results is done on a background thread.
 * 
 */
final class TweetSearchTask extends TweetTaskBase {

	public TweetSearchTask(ConcurrentHashMap imageCache,
			SearchQueryHolder queryConfig, String oauthKey, String oauthSecret,
			String buildUserUrlPrefix, String buildUrlPrefix,
			Paging paging, boolean adFreeMode) {
		// All arguments pass unchanged to TweetTaskBase, which supplies the paging field read in
		// searchTweets.
		super(imageCache,
				queryConfig, 
				oauthKey, oauthSecret, 
				buildUserUrlPrefix, buildUrlPrefix, 
				paging, adFreeMode);
	}

    /** Search for tweets matching search term */
    @Override
    public final List searchTweets(Twitter twitter, String... params) {
        List retrievedTweets = null;
        
        QueryResult result = null;
        
        if (params != null) {
            // Only the first parameter is used; any further ones are ignored.
            String searchTerm = params[0];
            Query query;
        
            if (twitter != null) {
                // Cancellation is tested once, before the request; a search already sent runs to
                // completion.
                if (!isCancelled()) {
                    query = new Query(searchTerm);
                    
                    if (paging != null) {
                        query.setMaxId(paging.getMaxId());
                        query.setSinceId(paging.getSinceId());
                    }
                    
                    try {
                        result = twitter.search(query);
                        
                        if (result != null) {
                            retrievedTweets = result.getTweets();
                        }
                    } catch (TwitterException te) {
                        te.printStackTrace();
                        // On failure retrievedTweets stays null; handleError gets the exception
                        // after its stack trace is printed.
                        this.handleError(te);
                    }
                }
            }
            
            retrievedTweets = processTweets(
                    retrievedTweets,
                    twitter);
        }
        
        return retrievedTweets;
    }

}
