package org.peltevia;

import android.support.v4.g.h;

public enum NoteTag {
    /**
     * Names are given in English first, then Chinese.
     */
    List_Label(h.a("note tag", "笔记标签"));

    public h<String, String> names;

    NoteTag(h<String, String> names) {
        this.names = names;
    }
}
