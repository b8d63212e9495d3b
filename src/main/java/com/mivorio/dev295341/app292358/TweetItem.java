/*
 * Holds a twitter4j Status together with its image URL and turns it into display strings and
 * links. Each accessor checks the status, and the user where needed, so a missing status yields ""
 * or an id of -1 instead of failing. getSummary, buildUrl and buildUserUrl build on those
 * accessors.
 */
package com.mivorio.dev295341.app292358;

import twitter4j.Status;
import twitter4j.User;

/**
 * Class to store details of a Tweet.
 * 
 * Wraps a "Status" together with the URL of its image.
 * 
 */
public final class TweetItem {
	/**
	 * Not final and may be null; hasStatus and each accessor test it before use.
	 */
	Status status = null;
	final String imageUrl;
	
	public TweetItem(Status status, String imageUrl) {
		this.status = status;
		this.imageUrl = imageUrl;
	}
	
	public final boolean hasStatus() {
		return status != null;
	}
	
	public final long getId() {
		// -1 stands for no status; TweetListAdapter reports the same -1 for items without one.
		long statusId = -1;
		
		if (status != null) {
			statusId = status.getId();
		}
		
		return statusId;
	}
	
	public final String getUserName() {
		String userName = "";
		
		if (status != null) {
			User user = status.getUser();
			
			if (user != null) {
				userName = user.getName();
			}
		}
		
		return userName;
	}

	public final String getScreenName() {
		String screenName = "";
		
		if (status != null) {
			User user = status.getUser();
			
			if (user != null) {
				screenName = user.getScreenName();
			}
		}
		
		return screenName;
	}
	
	public final String getText() {
		String text = "";
		
		if (status != null) {
			text = status.getText();
		}
		
		return text;
	}
	
	 /** Return a nicely formatted text summary of the Tweet */
    public final String getSummary() {
        String summary = "";
        
        if (hasStatus()) {
            // For text "Hi", name "Ann" and screen name "ann" this gives "Hi -- Ann (@ann)"; with
            // no status the result is empty.
            summary = getText() + " -- " + getUserName() + " (@" + getScreenName() + ")";
        }
        
        return summary;
    }

    public final String buildUrl(boolean appUrl) {
        String statusUrl = "";
        
        if (hasStatus()) {
            final String screenName = getScreenName();
            final long id = getId();
            
            // The app form carries only the status id. The web form puts the screen name and the
            // id in the path, so a status without a user leaves an empty name segment.
            if (appUrl) {
                statusUrl = "twitter://tweet?status_id=" + id;
            } else {
                statusUrl = "https://mobile.twitter.com/" + screenName + "/status/" + id;
            }
        }
        
        return statusUrl;
    }

    public final String buildUserUrl(boolean appUrl) {
        String userUrl = "";
        
        if (hasStatus()) {
            // Same choice as buildUrl, keyed by screen name alone; an empty screen name gives a
            // link with no user part.
            userUrl = (appUrl ?
                        "twitter://user?screen_name=" + getScreenName() :
                        "https://mobile.twitter.com/" + getScreenName()
                        );
        }
        
        return userUrl;
    }
	
}
