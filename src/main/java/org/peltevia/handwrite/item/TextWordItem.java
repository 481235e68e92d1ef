/*
 * Wraps a plain string as an item that draws nothing, reports zero width and height, and
 * serializes to the string's bytes alone, with no type code in front.
 */
package org.peltevia.handwrite.item;

import android.graphics.Canvas;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class TextWordItem implements WriteItem {
	private String  text;
	
	public TextWordItem(String text){
		this.text = text;
	}

	@Override
	public final ItemType getType() {
		return ItemType.TEXTWORD;
	}

	@Override
	public final void draw(Canvas cvs) {
	}

	@Override
	public final ByteBuffer toBytes() {
		ByteBuffer src = ByteBuffer.wrap(text.getBytes());
		((Buffer) src).clear();
		return src;
	}

	@Override
	public final int getWidth() {
		return 0;
	}
	
	@Override
	public final int getRatio() {
		return 1;
	}

	@Override
	public final int getHeight() {
		return 0;
	}

}
