/*
 * Changes how a TextView lays out words by swapping the ordinary hyphen and space for their
 * non-breaking forms. ReplacementTransformationMethod then maps each original char to the
 * replacement char at the same index. One shared instance is created on first use.
 */
package org.peltevia.handwrite.utils;

import android.text.method.ReplacementTransformationMethod;
import android.view.View;

/**
 * 英文单词强制自动换行
 */
public class WordBreakTransformationMethod extends ReplacementTransformationMethod {

    private static char dash[] = {'-', '\u2011'}; // 普通的水平连接符: '-'   不间断水平连接符: '\u2011'
    // 普通空格: ' '   不间断空格: '\u00A0'
    private static char space[] = {' ', '\u00A0'};
    private static char original[] = {dash[0], space[0]};
    private static char replacement[] = {dash[1], space[1]};
    private static WordBreakTransformationMethod instance;

    private WordBreakTransformationMethod() {}


    public static WordBreakTransformationMethod getInstance() {
        if (instance == null)
            instance = new WordBreakTransformationMethod();
        return instance;
    }

    @Override
    protected char[] getOriginal() {
        return original;
    }

    @Override
    protected char[] getReplacement() {
        return replacement;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View v) {
        return super.getTransformation(source, v);
    }
}
