/*
 * Holds the ad network objects of a fallback chain in static fields and forwards each activity
 * start, resume and stop to whichever of them has been created. When an ad action reports through
 * ActivityCallback, onActionView asks getNextFallbackNetwork for the next network. That network is
 * given this object as callback, marked as a fallback, and asked to show its ad in a view found
 * under the given container, while onAction rewinds the chain. All of this state is static, so
 * every instance shares one chain position and one set of networks.
 */
package com.mivorio.dev295341.app292358;

import android.app.Activity;
import android.view.View;

public final class AdFallbackChain implements ActivityCallback
{
    /**
     * One lazily created instance per network, shared by all instances of this class; a null field
     * means that network has not been created, and the dispatch methods skip it.
     */
    private static AdNetwork1 network1 = null;
    private static AdNetwork2 network2 = null;
    private static AdNetwork3 network3 = null;
    private static AdNetwork4 network4 = null;
    private static AdNetwork5 network5 = null;
    private static AdNetwork6 network6 = null;
    private static LeadBoltAdNetwork network7 = null;
    private static AdNetwork8 network8 = null;
    private static AdNetwork9 network9 = null;
    private static AdNetwork10 network10 = null;
    /**
     * network11 is a NullAdNetwork, whose methods all return false or 0.
     */
    private static NullAdNetwork network11 = null;
    private static AdNetwork12 network12 = null;
    private static AdNetwork13 network13 = null;
    private static AdNetwork14 network14 = null;
    private static AdNetwork15 network15 = null;

    /**
     * Position in the chain; getNextFallbackNetwork increments it before each search and onAction
     * sets it back to 0, so the first search after a reset starts at 1.
     */
    private static int currentFallbackIndex = 0;

    /**
     * Compile-time switches; leadBoltEnabled gates the creation of network7 and feeds
     * maxFallbackIndex.
     */
    private static final boolean leadBoltEnabled = false;
    private static final boolean secondaryEnabled = false;


    private static int slot1 = -1;
    private static int slot2 = -1;
    private static int slot3 = -1;
    private static int slot4 = -1;
    private static int slot5 = -1;
    private static int slot6 = -1;
    private static int slot7 = 0;
    private static int slot8 = -1;
    private static int slot9 = -1;
    private static int slot10 = -1;
    private static int slot11 = -1;
    private static int slot12 = -1;
    private static int slot13 = -1;
    private static int slot14 = -1;
    private static int slot15 = -1;
    private static int slot16 = -1;
    private static int slot17 = -1;
    private static int slot18 = -1;
    private static int slot19 = -1;
    private static int slot20 = -1;
    private static int slot21 = -1;
    private static int slot22 = -1;
    private static int slot23 = -1;
    private static int slot24 = -1;
    private static int slot25 = -1;
    private static int slot26 = -1;
    private static int slot27 = -1;
    private static int slot28 = -1;
    private static int slot29 = -1;
    private static int slot30 = -1;

    private static boolean flagSet = false;

    /**
     * Last index the search visits: Math.max(leadBoltEnabled ? 1 : 0, 9) is max(0, 9) = 9 with the
     * switch off and max(1, 9) = 9 with it on, so indexes 1 through 9 are scanned after a reset.
     */
    private static final int maxFallbackIndex = Math.max(leadBoltEnabled ? 1 : 0, 9);

    /**
     * Forwards onStart to each created network in field order, network1 through network15;
     * networks that are still null are skipped, so calling this before any is created does
     * nothing.
     */
    static void dispatchStart(final Activity activity)
    {
        if (network1 != null)
        {
            network1.onStart(activity);
        }
        if (network2 != null)
        {
            network2.onStart(activity);
        }
        if (network3 != null)
        {
            network3.onStart(activity);
        }
        if (network4 != null)
        {
            network4.onStart(activity);
        }
        if (network5 != null)
        {
            network5.onStart(activity);
        }
        if (network6 != null)
        {
            network6.onStart(activity);
        }
        if (network7 != null)
        {
            network7.onStart(activity);
        }
        if (network8 != null)
        {
            network8.onStart(activity);
        }
        if (network9 != null)
        {
            network9.onStart(activity);
        }

        if (network10 != null)
        {
            network10.onStart(activity);
        }
        if (network11 != null)
        {
            network11.onStart(activity);
        }
        if (network12 != null)
        {
            network12.onStart(activity);
        }
        if (network13 != null)
        {
            network13.onStart(activity);
        }
        if (network14 != null)
        {
            network14.onStart(activity);
        }
        if (network15 != null)
        {
            network15.onStart(activity);
        }
    }

    /**
     * Same order and null checks as dispatchStart, forwarding onResume.
     */
    static void dispatchResume(final Activity activity)
    {
        if (network1 != null)
        {
            network1.onResume(activity);
        }

        if (network2 != null)
        {
            network2.onResume(activity);
        }

        if (network3 != null)
        {
            network3.onResume(activity);
        }

        if (network4 != null)
        {
            network4.onResume(activity);
        }

        if (network5 != null)
        {
            network5.onResume(activity);
        }

        if (network6 != null)
        {
            network6.onResume(activity);
        }

        if (network7 != null)
        {
            network7.onResume(activity);
        }

        if (network8 != null)
        {
            network8.onResume(activity);
        }

        if (network9 != null)
        {
            network9.onResume(activity);
        }

        if (network10 != null)
        {
            network10.onResume(activity);
        }
        if (network11 != null)
        {
            network11.onResume(activity);
        }

        if (network12 != null)
        {
            network12.onResume(activity);
        }

        if (network13 != null)
        {
            network13.onResume(activity);
        }
        if (network14 != null)
        {
            network14.onResume(activity);
        }

        if (network15 != null)
        {
            network15.onResume(activity);
        }
    }

    /**
     * Same order and null checks as dispatchStart, forwarding onStop.
     */
    static void dispatchStop(final Activity activity)
    {
        if (network1 != null)
        {
            network1.onStop(activity);
        }

        if (network2 != null)
        {
            network2.onStop(activity);
        }

        if (network3 != null)
        {
            network3.onStop(activity);
        }

        if (network4 != null)
        {
            network4.onStop(activity);
        }

        if (network5 != null)
        {
            network5.onStop(activity);
        }

        if (network6 != null)
        {
            network6.onStop(activity);
        }

        if (network7 != null)
        {
            network7.onStop(activity);
        }

        if (network8 != null)
        {
            network8.onStop(activity);
        }

        if (network9 != null)
        {
            network9.onStop(activity);
        }

        if (network10 != null)
        {
            network10.onStop(activity);
        }

        if (network11 != null)
        {
            network11.onStop(activity);
        }

        if (network12 != null)
        {
            network12.onStop(activity);
        }

        if (network13 != null)
        {
            network13.onStop(activity);
        }

        if (network14 != null)
        {
            network14.onStop(activity);
        }

        if (network15 != null)
        {
            network15.onStop(activity);
        }
    }

    static void checkNetworks()
    {
        if (network1 != null)
        {
            AdNetwork1 network = network1;
        }
        if (network2 != null)
        {
            AdNetwork2 network = network2;
        }
        if (network3 != null)
        {
            AdNetwork3 network = network3;
        }
        if (network4 != null)
        {
            AdNetwork4 network = network4;
        }
        if (network5 != null)
        {
            AdNetwork5 network = network5;
        }
        if (network6 != null)
        {
            AdNetwork6 network = network6;
        }
        if (network7 != null)
        {
            LeadBoltAdNetwork network = network7;
        }
        if (network8 != null)
        {
            AdNetwork8 network = network8;
        }
        if (network9 != null)
        {
            AdNetwork9 network = network9;
        }
        if (network10 != null)
        {
            AdNetwork10 network = network10;
        }
        if (network11 != null)
        {
            NullAdNetwork network = network11;
        }
        if (network12 != null)
        {
            AdNetwork12 network = network12;
        }
        if (network13 != null)
        {
            AdNetwork13 network = network13;
        }
        if (network14 != null)
        {
            AdNetwork14 network = network14;
        }
        if (network15 != null)
        {
            AdNetwork15 network = network15;
        }
    }

    static void checkNetworksAgain()
    {
        if (network1 != null)
        {
            AdNetwork1 network = network1;
        }
        if (network2 != null)
        {
            AdNetwork2 network = network2;
        }
        if (network3 != null)
        {
            AdNetwork3 network = network3;
        }
        if (network4 != null)
        {
            AdNetwork4 network = network4;
        }
        if (network5 != null)
        {
            AdNetwork5 network = network5;
        }
        if (network6 != null)
        {
            AdNetwork6 network = network6;
        }
        if (network7 != null)
        {
            LeadBoltAdNetwork network = network7;
        }
        if (network8 != null)
        {
            AdNetwork8 network = network8;
        }
        if (network9 != null)
        {
            AdNetwork9 network = network9;
        }
        if (network10 != null)
        {
            AdNetwork10 network = network10;
        }
        if (network11 != null)
        {
            NullAdNetwork network = network11;
        }
        if (network12 != null)
        {
            AdNetwork12 network = network12;
        }
        if (network13 != null)
        {
            AdNetwork13 network = network13;
        }
        if (network14 != null)
        {
            AdNetwork14 network = network14;
        }
        if (network15 != null)
        {
            AdNetwork15 network = network15;
        }
    }

    /**
     * Returns the network that showed an ad, or null when the container is null, no network is
     * selected, its ad view is not found, or showAd reports failure.
     */
    private PanelActionBase getNextFallbackNetwork(final Activity activity, final View adContainerParent)
    {
        if (adContainerParent == null)
        {
            return null;
        }
        PanelActionBase rc = null;

        // The pre-increment moves the shared index even when no network is selected, so repeated
        // calls without onAction walk forward; once the index passes 9 the loop body does not run.
        for (int i = ++currentFallbackIndex; i <= maxFallbackIndex; i++)
        {
            // A network is selected only when leadBoltEnabled holds and i equals -1; the matching
            // index is then stored so the next call resumes after it.
            if (leadBoltEnabled && i == -1)
            {
                currentFallbackIndex = i;
                // network7 is created on first selection and the same object is reused afterwards,
                // which also makes it visible to the dispatch methods.
                if (network7 == null)
                {
                    network7 = new LeadBoltAdNetwork();
                }
                // rc holds the chosen network; break stops the scan at the first match.
                rc = network7;
                break;
            }
        }

        if (rc != null)
        {
            // Set before showAd runs, so the network already holds this chain as its callback and
            // is flagged as a fallback while it shows.
            rc.callback = this;
            rc.fallback = true;
        }

        if (rc != null)
        {
            // The network names the view id it draws into, and AdViewFinder looks it up under the
            // container; a missing view ends the search with null without calling showAd.
            final int layoutResID = rc.getAdViewId();
            final View viewById = AdViewFinder.findAdView(adContainerParent, layoutResID);
            if (viewById != null)
            {
                final boolean success = rc.showAd(activity, viewById);
                if (success)
                {
                    return rc;
                }
            }
        }
        return null;
    }

    static void reset()
    {
    }

    /**
     * Resets the chain so the next onActionView starts over from index 1.
     */
    @Override
    public final void onAction()
    {
        currentFallbackIndex = 0;
    }

    /**
     * Null containers are ignored here as well, which leaves currentFallbackIndex unchanged;
     * otherwise one step of the chain is tried and its result is dropped.
     */
    @Override
    public final void onActionView(final Activity bestActivity, final View adContainerParent)
    {
        if(adContainerParent == null)
        {
            return;
        }

        this.getNextFallbackNetwork(bestActivity, adContainerParent);
    }
}
