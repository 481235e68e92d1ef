/*
 * Base class for parse tasks on any target type: it forwards the worker's parse call to a
 * size-aware parse that takes the stored requested word size, and keeps the parse level in its own
 * field.
 */
package org.peltevia.handwrite.parser;

import java.util.List;

import org.peltevia.handwrite.richword.IWord;

public abstract class AXMLParseTask<Target> extends AParseTask<Target> {
    protected Level level;

    public AXMLParseTask() {
        super();
    }

    @Override
    protected List<IWord> parse(Target target) {
        return parse(target, reqWidth, reqHeight);
    }

    protected abstract List<IWord> parse(Target target, float w, float h);

    @Override
    public void setParseLevel(Level level) {
        this.level = level;
    }
}
