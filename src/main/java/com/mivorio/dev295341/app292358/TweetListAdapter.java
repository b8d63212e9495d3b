/*
 * Binds TweetItem objects to rows of the tweet list layout. getView inflates a row only when none
 * is recycled, caching its child views in a RowHolder tag. It then loads the thumbnail through the
 * shared ImageLoader, fills the name and screen name with fallbacks, colours the mention, hashtag
 * and URL ranges of the text via applyLinkColor, and shows a date relative to the current time.
 * Item ids come from status ids, which hasStableIds declares stable.
 */
package com.mivorio.dev295341.app292358;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import twitter4j.HashtagEntity;
import twitter4j.URLEntity;
import twitter4j.UserMentionEntity;

/**
 * Array Adapter for tweets.
 * 
 * Tweets are displayed using a list view.
 * 
 */
public final class TweetListAdapter extends ArrayAdapter<TweetItem> {
    private boolean loading = false;
    /**
     * Shared ImageLoader instance fetched in the constructor; getView hands it each row's URL
     * together with an ImageCallback.
     */
    private ImageLoader imageLoader = null;
    private Context context;
    private final LayoutInflater inflater;
    /**
     * Layout and view ids are set once in the constructor; getView inflates rowLayout and looks up
     * each child view by these ids.
     */
    private int rowLayout = 0, descriptionId = 0, dateId = 0, nameId = 0, thumbnailId = 0, screenNameId = 0;
    private ListView listView = null;
    
    private Bitmap placeholder = null;
    
    /**
     * The foreground color to use for hyperlinks within TweetItem text content.
     * 
     * Used to highlight @name substrings, #hashtag substrings or URLs in TweetItem text content.
     */
    private int linkColor = -16743231;

    public TweetListAdapter(Context context, ArrayList<TweetItem> items, ListView listView) {
        // getView is overridden, so ArrayAdapter's default binding of these ids is bypassed; the
        // items list backs getItem and getCount.
        super(context, R.layout.twitter_list_row, R.id.twitter_description, items);

        this.context = context;
        this.inflater = LayoutInflater.from(context);
        
        this.imageLoader = ImageLoader.getInstance();
        
        rowLayout = R.layout.twitter_list_row;
        descriptionId = R.id.twitter_description;
        dateId = R.id.twitter_date;
        thumbnailId = R.id.thumbnail;
        nameId = R.id.twitter_name;
        screenNameId = R.id.twitter_screenname;
        
        this.listView = listView;
        
        // Calculate the color to use for @name, #hashtag and URL links within Tweet text content
        Resources resources = context.getResources();
        
        // Without resources, or when the colour resource is missing, linkColor keeps its initial
        // value.
        if (resources != null) {
            try {
                this.linkColor = resources.getColor(R.color.secondary_color);
            } catch (Resources.NotFoundException nfe) {
                // Keep the default color if the resource is missing
            }
        }
    }
    
    /**
     * Each tweet's status id is used as its item id.
     */
    @Override
    public final boolean hasStableIds() {
        // Ids come from getItemId, so stability holds only while each tweet keeps its status;
        // every item without a status reports -1.
        return true;
    }

    @Override
    public final long getItemId(int position) {
        // -1 marks a null item or one without a status.
        long itemId = -1;
        TweetItem item = this.getItem(position);

        if (item != null && item.hasStatus())
            itemId = item.getId();

        return itemId;
    }

    /**
     * Colours [start, end) of the text and shifts the whole range left when it runs past the end
     * of the text. Example: text length 100 and an entity from 95 to 103 give offset 3 and a span
     * from 92 to 100. Negative offsets are skipped. A range still invalid after the shift makes
     * setSpan throw, which leaves that entity uncoloured.
     */
    private void applyLinkColor(Spannable spannable, int start, int end, int textLength) {
        int offset = 0;
        
        if (spannable != null && start >= 0 && end >= 0) {
            if (end > textLength) {
                offset = end - textLength;
            }
            
            try {
                spannable.setSpan(new ForegroundColorSpan(this.linkColor), start-offset, end-offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (IndexOutOfBoundsException ioobe) {
                // Entity offsets outside the text: leave this part unhighlighted
            }
        }
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        RowHolder holder = null;

        // Only a freshly inflated row gets a new RowHolder; a recycled row already carries one in
        // its tag.
        if (view == null) {
            view = inflater.inflate(rowLayout, parent, false);

            if (view != null) {
                holder = new RowHolder();
                holder.nameView = view.findViewById(nameId);
                holder.screenNameView = view.findViewById(screenNameId);
                holder.textView = view.findViewById(descriptionId);
                holder.dateView = view.findViewById(dateId);
                holder.thumbnailView = view.findViewById(thumbnailId);
                view.setTag(holder);
            }
        }

        if (view != null) {
            
            holder = (RowHolder) view.getTag();
            TweetItem tweet = (TweetItem) this.getItem(position);
    
            // Rows for a null item or a tweet without a status are returned as they are, keeping
            // any contents from an earlier binding.
            if (holder != null && tweet != null && tweet.hasStatus()) {
    
                if (holder.thumbnailView != null) {
                    // Insert thumbnail into status
                    String imageUrl = "";

                    // A missing URL is passed to the loader as an empty string.
                    if (tweet.imageUrl != null) {
                        imageUrl = tweet.imageUrl;
                    }
                    
                    ImageCallback callback = 
                            new ImageCallback(holder.thumbnailView, imageUrl);
                    // The URL tag is set before loading and cleared when a drawable comes back at
                    // once. A row therefore keeps the tag only after loadDrawable has returned
                    // null.
                    holder.thumbnailView.setTag(imageUrl);
                    Drawable drawable = imageLoader.loadDrawable(imageUrl, callback);
                    
                    if (drawable != null) {
                        holder.thumbnailView.setImageDrawable(drawable);
                        holder.thumbnailView.setTag(null);
                    }
                }

                String userName = tweet.getUserName();
                String screenName = tweet.getScreenName();

                // Example: name "Ann" and screen name "ann" show "Ann" and "@ann". With no name,
                // "@ann" moves into the name field and the screen name is left blank. With
                // neither, both fields are empty.
                if (!screenName.equals("")) {
                    screenName = "@" + screenName;
                }
                
                if (userName.equals("")) {
                    userName = screenName;
                    screenName = "";
                }

                if (holder.nameView != null) {
                    holder.nameView.setText(userName);
                }

                if (holder.screenNameView != null) {
                    holder.screenNameView.setText(screenName);
                }

                if (holder.textView != null) {
                    
                    // Length of the raw text, used by applyLinkColor to pull ranges that run past
                    // the end back inside the text.
                    int textLength = tweet.getText().length();
                    
                    // Load tweet text
                    holder.textView.setText(tweet.getText(), TextView.BufferType.SPANNABLE);

                    // Colorize all @names in tweet text
                    UserMentionEntity[] atUserArray = (tweet.status != null ? tweet.status.getUserMentionEntities() : null);
                    if (atUserArray != null) {
                        // The SPANNABLE buffer type set just above is what allows getText to be
                        // cast to Spannable here.
                        Spannable spannable = (Spannable) holder.textView.getText();
                        int start, end;

                        for(UserMentionEntity atUserEntry: atUserArray) {
                            start = atUserEntry.getStart();
                            end = atUserEntry.getEnd();

                            applyLinkColor(spannable, start, end, textLength);
                        }
                    }

                    // Colorize all #hashtags in tweet text
                    HashtagEntity[] hashtagUserArray = (tweet.status != null ? tweet.status.getHashtagEntities() : null);
                    if (hashtagUserArray != null) {
                        Spannable spannable = (Spannable) holder.textView.getText();
                        int start, end;

                        for(HashtagEntity hashtagUserEntry: hashtagUserArray) {
                            start = hashtagUserEntry.getStart();
                            end = hashtagUserEntry.getEnd();

                            applyLinkColor(spannable, start, end, textLength);
                        }
                    }

                    // Colorize all URLs in tweet text
                    URLEntity[] urlUserArray = (tweet.status != null ? tweet.status.getURLEntities() : null);
                    if (urlUserArray != null) {
                        Spannable spannable = (Spannable) holder.textView.getText();
                        int start, end;

                        for(URLEntity urlUserEntry: urlUserArray) {
                            start = urlUserEntry.getStart();
                            end = urlUserEntry.getEnd();

                            applyLinkColor(spannable, start, end, textLength);
                        }
                    }
                }

                if (holder.dateView != null) {
                    Date tweetDate = (tweet.status != null ? tweet.status.getCreatedAt() : null);
                    // The current time is read on each bind, so the relative date holds as of this
                    // getView call and changes only when the row is bound again.
                    Date now = new Date();

                    if (tweetDate != null) {
                        holder.dateView.setText(DateParser.getRelativeTime(tweetDate, now));
                    } else {
                        // Clearing matters for recycled rows, which would otherwise show the
                        // previous tweet's date.
                        holder.dateView.setText("");
                    }
                }
            }
        }

        // Null only if inflation produced no view.
        return view;
    }

}
