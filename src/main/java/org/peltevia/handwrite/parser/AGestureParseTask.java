/*
 * Adds gesture drawing settings to the threaded parse task: stroke width, stroke colour and the
 * kind of span string to build, along with the parse level that subclasses read. The one-argument
 * parse, which the worker thread calls, forwards to a size-aware parse that uses the requested
 * word size stored on the base task.
 */
package org.peltevia.handwrite.parser;

import java.util.List;

import org.peltevia.handwrite.MyGesture;
import org.peltevia.handwrite.richword.IWord;

public abstract class AGestureParseTask extends AParseTask<MyGesture> {
    protected AParseTask.Level parseLevel;
    protected int stroke_width = 2;
    protected String stroke_color = "#000000";
    protected SpanStrType spannableType = SpanStrType.P;

    public void setStrokeWidth(int stroke_width) {
        this.stroke_width = stroke_width;
    }

    public void setStrokeColor(String stroke_color) {
        this.stroke_color = stroke_color;
    }

    public void setSpanStrType(SpanStrType spannableType) {
        this.spannableType = spannableType;
    }

    @Override
    public void setParseLevel(AParseTask.Level level) {
        // The AParseTask constructor calls this with FATEST before this class's field initializers
        // run; parseLevel has no initializer, so that value stays until the next call.
        this.parseLevel = level;
    }

    public enum SpanStrType {
        P,
        TIMESTAMP,
        XMLSTR,
    }

    /**
     * @param target 当前要进行解析的对象
     * @return 解析后的 Word 对列表
     */
    @Override
    protected List<IWord> parse(MyGesture target) {
        // reqWidth and reqHeight hold whatever setReqWordSize last stored, and are 0 if it was
        // never called.
        return parse(target, reqWidth, reqHeight);
    }

    /**
     * @param target 当前要进行解析的对象
     * @param reqW   解析的Word的最后占用的宽度
     * @param reqH   解析的Word的最后占用的高度
     * @return 解析后的 Word 对列表
     */
    protected abstract List<IWord> parse(MyGesture target, float reqW, float reqH);

}
