/*
 * One queued icon load: the index to read and the target that receives the drawable.
 */
package com.mivorio.dev295341.app292358;

final class IconRequest
{
    final IconLoader owner;

    public int resId;
    public DrawableTarget target;

    private IconRequest(final IconLoader owner)
    {
        this.owner = owner;
    }

    IconRequest(final IconLoader owner, final byte unused)
    {
        this(owner);
    }
}
