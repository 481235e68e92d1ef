/*
 * Two-character codes tag each serialized word type; parse finds the constant whose code equals
 * the given string by linear search and returns null when none matches.
 */
package org.peltevia.handwrite.richword;

public enum RichWordType {

    TEXTWORD("A0")
    , HANDWRITEWORD("A1")
    , BREAKLINE("A2")
    , SPACE("A3")
    ;

    private String val;

    RichWordType(String val) {
        this.val = val;
    }

    public static RichWordType parse(String value) {
        for (RichWordType pt : RichWordType.values()){
            if (pt.val.equals(value)) {
                return pt;
            }
        }
        return null;
    }

    public String val(){
        return val;
    }
}
