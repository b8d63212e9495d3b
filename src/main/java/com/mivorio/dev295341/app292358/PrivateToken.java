/*
 * Empty marker type; only code in this package can construct it.
 */
package com.mivorio.dev295341.app292358;

public final class PrivateToken
{
    private PrivateToken() {}

    PrivateToken(final byte unused)
    {
        this();
    }
}
