/*
 * Holds the one LocalTracker built when this class first loads.
 */
package com.mivorio.dev295341.app292358;

final class LocalTrackerHolder
{
    public static final LocalTracker tracker = new LocalTracker((byte) 0);
}
