package org.peltevia.utils;

import android.content.Context;

import org.peltevia.NoteTag;

/**
 * Reads the per-tag switches that SettingActivity stores in the "SETTINGS" preferences, keyed by
 * the tag's constant name. A switch never stored is off.
 */
public final class LabelFeatures {

    public static boolean isEnabled(Context context, NoteTag tag) {
        return context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getBoolean(tag.name(), false);
    }
}
