package com.mivorio.dev295341.app292358;

/**
 * The owner of a set of ConfigEntry values; the entries ask nothing of it.
 */
interface ConfigSource
{
}
