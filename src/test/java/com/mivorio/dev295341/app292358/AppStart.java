package com.mivorio.dev295341.app292358;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.twitter.api.TwitterApiServer;

import java.util.Date;

import podcast.host.PodcastHost;

/**
 * Starts the app under Robolectric, its host here, with the stand-in podcast host and Twitter API on
 * this machine, and prints what the screen shows. Run through the README's start command; -Dopen=N
 * taps the launcher's row N and prints the panel it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        final PodcastHost podcasts = PodcastHost.start(PodcastHost.DEFAULT_PORT);
        final long day = 86400000L;
        for(final int podcast : SoundBoardActivityTest.PODCASTS)
        {
            podcasts.addEpisode(podcast, "Getting started", "How the show came to be", new Date(System.currentTimeMillis() - 9 * day), 95);
            podcasts.addEpisode(podcast, "Listener questions", "Answers to your mail", new Date(System.currentTimeMillis() - 2 * day), 140);
            podcasts.addEpisode(podcast, "This week", "The news of the week", new Date(System.currentTimeMillis() - 3600000L), 75);
        }
        podcasts.addAudio("/audio/sample.wav", 30);
        podcasts.addAudio("/stream", 600);
        final android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        final TwitterApiServer twitter = new TwitterApiServer(app.getString(R.string.twitter_consumer_key),
                app.getString(R.string.twitter_consumer_secret));
        for(int n = 20049; n <= 20077; n++)
        {
            twitter.addTweet(n, "Panel " + n, "panel" + n, "News of the day #feed" + n, new Date());
        }
        twitter.start(20049);
        final AppServices services = new AppServices();
        try
        {
            run(services);
        }
        finally
        {
            services.stop();
            twitter.stop();
            podcasts.stop();
        }
    }

    private void run(final AppServices services) throws Exception
    {
        final Activity launcher = Robolectric.buildActivity(SoundBoardActivity.class).setup().get();
        print(launcher);
        final String open = System.getProperty("open");
        if(open != null && !open.isEmpty())
        {
            final AbsListView list = (AbsListView) launcher.findViewById(android.R.id.list);
            final int position = Integer.parseInt(open);
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            final Intent next = shadowOf(launcher).getNextStartedActivity();
            if(next == null)
            {
                System.out.println("(nothing opened)");
                return;
            }
            final Class<? extends Activity> panel =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            final ActivityController<? extends Activity> controller = Robolectric.buildActivity(panel, next).setup();
            services.runUntil(() -> false, 5000);
            print(controller.get());
        }
    }

    private static void print(final Activity activity)
    {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(final View view, final String indent)
    {
        if(view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if(view instanceof AbsListView)
        {
            final AbsListView list = (AbsListView) view;
            for(int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            {
                System.out.println(indent + "[" + i + "]");
                print(list.getAdapter().getView(i, null, list), indent + "    ");
            }
        }
        else if(view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println(indent + ((TextView) view).getText());
        }
        else if(view instanceof ViewGroup)
        {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
