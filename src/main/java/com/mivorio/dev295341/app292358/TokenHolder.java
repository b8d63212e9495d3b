/*
 * Holds the single PrivateToken that Analytics and the listeners read.
 */
package com.mivorio.dev295341.app292358;

final class TokenHolder
{
    public static final PrivateToken token = new PrivateToken((byte) 0);
}
