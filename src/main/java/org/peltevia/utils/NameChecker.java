package org.peltevia.utils;

import java.util.regex.Pattern;

/**
 * Checks a single folder or file name (an email subfolder, an export name): not blank, not "." or
 * "..", at most 255 characters, and free of path separators, the characters \ / : * ? " < > | and
 * control characters.
 */
public final class NameChecker {

    private static final Pattern validName = Pattern.compile("[^\\\\/:*?\"<>|\\p{Cntrl}]{1,255}");

    public static boolean isValidName(String name) {
        return name != null
                && name.trim().length() > 0
                && !".".equals(name) && !"..".equals(name)
                && validName.matcher(name).matches();
    }
}
