/*
 * Maps each item kind to the two-character code that most items' toBytes writes first; fromCode
 * returns null for an unknown code.
 */
package org.peltevia.handwrite.item;

public enum ItemType {
	TEXTWORD("A0"),
	HANDWRITEWORD("A1"),
	BREAKLINE("A2"), 
	SPACE("A3"),
	HANDWRITEWORD_A4("A4"),
	HANDWRITEWORD_A5("A5"),
	HANDWRITEWORD_A6("A6");
	String code;
	ItemType(String t){
		code = t;
	}
	
	public static ItemType fromCode(String ctype) {
		for(ItemType t: ItemType.values()){
			if(t.code.equals(ctype)){
				return t;
			}
		}
		return null;
	}
}
