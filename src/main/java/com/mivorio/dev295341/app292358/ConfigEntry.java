/*
 * Plain record of a named setting owned by a ConfigSource; all text fields start empty and items
 * starts as an empty list, so a new entry has no null fields.
 */
package com.mivorio.dev295341.app292358;

import java.util.ArrayList;
import java.util.List;

final class ConfigEntry
{
    final ConfigSource owner;
    String name;
    String value;
    String label;
    String hint;
    List items;

    private ConfigEntry(final ConfigSource owner)
    {
        this.owner = owner;
        name = "";
        value = "";
        label = "";
        hint = "";
        items = new ArrayList();
    }

    ConfigEntry(final ConfigSource owner, final byte unused)
    {
        this(owner);
    }
}
