/*
 * One note feature tag, holding an English and a Chinese display name as a pair.
 */
package org.peltevia;

import android.support.v4.util.Pair;

public enum NoteTag {
    List_Label(Pair.create("note tag", "笔记标签"));

    public Pair<String, String> names;

    NoteTag(Pair<String, String> names) {
        this.names = names;
    }
}
