/*
 * Turns handwriting data into images and text spans, and reads stored handwriting words back from
 * files. One method draws a list of items onto a page bitmap and adds a date caption in a strip
 * below the page. Another builds a one-span label whose image covers the whole text. Two loaders
 * read the same record format, a 4-byte length followed by that many bytes of element data. One
 * maps the file directly and the other reads it through gzip. Both return only handwriting-word
 * items.
 */
package org.peltevia.handwrite.export;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.peltevia.AnotherWriter;
import org.peltevia.span.MetricsImageSpan;
import org.peltevia.handwrite.draw.PageRenderer;
import org.peltevia.handwrite.item.ElementFactory;
import org.peltevia.handwrite.item.ItemType;
import org.peltevia.handwrite.item.WriteItem;
import org.peltevia.handwrite.io.DataTooLargeException;
import org.peltevia.handwrite.render.BaseRenderer;
import org.peltevia.handwrite.render.RenderThread;
import org.peltevia.utils.BitmapUtils;
import org.peltevia.utils.CommonUtils;

public final class HandwriteFileIo {

    /**
     * Returns a new bitmap sized pageWidth by pageHeight plus a caption strip; the caller owns it.
     */
    public static Bitmap renderHandwriteBitmap(List<WriteItem> items,
                                               String name,
                                               int pageWidth,
                                               int pageHeight) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(AnotherWriter.oneDp * 12);
        paint.setColor(Color.parseColor("#992E7D32"));
        // The caption strip is 14dp tall; at oneDp 3 that adds 42 rows below the page.
        Float descriptionHeight = 14 * AnotherWriter.oneDp;
        // RGB_565 has no alpha channel, so the whole bitmap is opaque.
        Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight + descriptionHeight.intValue(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.save();
        // No cursor and no selection are passed in, so the renderer only draws the items.
        PageRenderer renderer = new PageRenderer(items, null, canvas, pageWidth, pageHeight, -1, -1f);
        renderer.drawGrid = false;
        renderer.offsetX = 0;
        renderer.offsetY = 0;
        // The range covers every item, from index 0 to items.size().
        renderer.setRange(0, items.size(), -1);
        renderer.cursorIndex = -1;
        // Runs on the caller's thread, so drawing is done before the caption is added.
        renderer.run();
        canvas.restore();

        // The caption is a date-time string formatted from the name argument.
        String text = CommonUtils.formatDateTime(name);
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        // The text is right-aligned with a 2dp gap, and its baseline sits one text height below
        // the page bottom, inside the strip.
        canvas.drawText(text, pageWidth - rect.width() - 2 * AnotherWriter.oneDp.intValue(), pageHeight + rect.height(), paint);

        BitmapUtils.postProcess(bitmap);
        return bitmap;
    }

    /**
     * Gives a span whose whole text is covered by one image span with the given font metrics; only
     * the text differs by stroke size.
     */
    public static SpannableString buildNameSpan(int strokeSize,
                                                Drawable iconDrawable,
                                                Paint.FontMetricsInt fontMetrics) {
        SpannableString span = null;
        switch (strokeSize) {
            case BaseRenderer.StrokeSize.MEDIUM: {
                // For MEDIUM the text is a millisecond timestamp name such as "svg-" plus 17
                // digits plus ".svg", so each call made in a new millisecond differs.
                Long fileNameTime = System.currentTimeMillis();
                Locale locale = Locale.getDefault();
                DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS", locale);
                String filename = "svg-" + df.format(new Date(fileNameTime)) + ".svg";
                span = new SpannableString(filename);
                span.setSpan(new MetricsImageSpan(iconDrawable, fontMetrics), 0, span.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            break;
            case BaseRenderer.StrokeSize.LARGE: {
                // The text only gives the span its length, as in the default case.
                span = new SpannableString("p");
                span.setSpan(new MetricsImageSpan(iconDrawable, fontMetrics), 0, span.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            break;
            default: {
                span = new SpannableString("p");
                span.setSpan(new MetricsImageSpan(iconDrawable, fontMetrics), 0, span.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            break;
        }

        return span;
    }


    /**
     * @param file 手写字通道文件
     * @return 手写词序列
     */
    public static List<WriteItem> loadWords(File file, int amount) {
        // Reads up to amount handwriting words from an uncompressed file; on any exception the
        // stack trace is printed and the words read so far are returned.
        FileInputStream fin = null;
        FileChannel readChannel = null;
        List<WriteItem> handwrites = new ArrayList<WriteItem>();
        try {
            int rowNumber = -1;
            fin = new FileInputStream(file);
            readChannel = fin.getChannel();
            long size = readChannel.size();
            // Maps the whole file read-only, so reads go through the buffer rather than the
            // stream.
            MappedByteBuffer buffer = readChannel.map(FileChannel.MapMode.READ_ONLY, 0,
                    size);
            // flip sets the limit to the current position, 0; the next line sets it back to the
            // capacity so the whole mapping is readable.
            buffer.flip();
            buffer.limit(buffer.capacity());
            long marked = buffer.position();
            while (marked < size) {
                // Each record starts with a 4-byte length in the buffer's default big-endian
                // order.
                int nextLen = buffer.getInt();
                // A length above 50,000,000 ends the loop quietly, keeping the items already read.
                if (nextLen > 50000000) {
                    break;
                }
                ++rowNumber;
                if (rowNumber < 0) {
                    marked += nextLen;
                    buffer.position((int) marked);
                } else if (rowNumber >= amount) {
                    break;
                } else {
                    byte[] readbuffer = new byte[nextLen];
                    buffer.get(readbuffer);
                    // The element is parsed at the fastest render speed and scaled with
                    // scaledFortyDp.
                    WriteItem item = ElementFactory.parseElement(readbuffer, RenderThread.RenderSpeed.FATEST, AnotherWriter.scaledFortyDp);
                    if (item.getType() == ItemType.HANDWRITEWORD ||
                            item.getType() == ItemType.HANDWRITEWORD_A4 ||
                            item.getType() == ItemType.HANDWRITEWORD_A5 ||
                            item.getType() == ItemType.HANDWRITEWORD_A6) {
                        handwrites.add(item);
                    } else {
                        // Records of other types are skipped without counting, so amount limits
                        // handwriting words only. With amount 2 and records word, other, word,
                        // word, the count goes 0, 1 then back to 0, then 1; at the fourth record
                        // it reaches 2 and the loop stops with two words.
                        --rowNumber;
                    }
                }

                // The next record starts where the payload read ended.
                marked = buffer.position();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fin);
        }
        return handwrites;
    }

  /**
   * Reads the same length-prefixed records as loadWords, but from a gzip-compressed file.
   */
  public static List<WriteItem> loadGzipWords(File file, int amount) {
    FileInputStream fin = null;
    List<WriteItem> handwrites = new ArrayList<WriteItem>();
    GzipCompressorInputStream   gzipIn=null;
    try {
      int rowNumber = -1;
      fin = new FileInputStream(file);
      gzipIn=new GzipCompressorInputStream(Channels.newInputStream(fin.getChannel()));
      int nextLen=0;
      byte[] lenBuffer=new byte[4];
      // A return of -1 on the length read marks the end of the stream and ends the loop.
      while (gzipIn.read(lenBuffer)!=-1){
        nextLen = ByteBuffer.wrap(lenBuffer).getInt();
        if (nextLen > 50000000) {
          // An oversized length throws; the catch below prints it and returns the words read so
          // far.
          throw new DataTooLargeException();
        }
        byte[] readbuffer=new byte[nextLen];
        // A payload is parsed only when the read returns data; the same amount and type rules as
        // loadWords apply.
        if (gzipIn.read(readbuffer)!=-1){
          ++rowNumber;
          if (rowNumber < 0) {
            continue;
          } else if (rowNumber >= amount) {
            break;
          }
          WriteItem item = ElementFactory.parseElement(readbuffer, RenderThread.RenderSpeed.FATEST, AnotherWriter.scaledFortyDp);
          if (item.getType() == ItemType.HANDWRITEWORD ||
                  item.getType() == ItemType.HANDWRITEWORD_A4 ||
                  item.getType() == ItemType.HANDWRITEWORD_A5 ||
                  item.getType() == ItemType.HANDWRITEWORD_A6) {
            handwrites.add(item);
          } else {
            --rowNumber;
          }
        }
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      // The gzip stream is closed before the file stream it wraps.
      IOUtils.closeQuietly(gzipIn);
      IOUtils.closeQuietly(fin);
    }

    return handwrites;
  }
}
