/*
 * Saves word lists to files on a background thread and writes a JPEG preview beside each one. Each
 * word is stored as a 4-byte big-endian length, then its own bytes, the layout DataLoader reads
 * back. After the data is forced to storage, up to eleven handwritten words are drawn in a row on
 * a white bitmap, earlier previews of that file are deleted and a new one is written. The listener
 * gets one file and success pair per input, or onCancel.
 */
package org.peltevia.handwrite.file;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.peltevia.AnotherWriter;
import org.peltevia.handwrite.richword.IWord;
import org.peltevia.handwrite.richword.RichWordType;
import org.peltevia.utils.CommonUtil;
import org.peltevia.utils.DateUtil;

public class DataSaver extends AsyncTask<Pair<File, List<IWord>>, String, List<Pair<File, Boolean>>> {
	private MyProgressListener listener;
	private ProgressDialog pd = null;
	private boolean running = true;

	public DataSaver(ProgressDialog pd,MyProgressListener listener) {
		this.pd = pd;
		this.listener = listener;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null)
			listener.onStart();
		running = true;
		pd.show();
	}

	protected void onPostExecute(List<Pair<File, Boolean>> result) {
		super.onPostExecute(result);
		if (listener != null)
			listener.onFinish(result);
		pd.dismiss();
	}

	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

	/**
	 * Clearing running makes doSave stop before its next word and report false.
	 */
	protected void onCancelled(List<Pair<File, Boolean>> result) {
		super.onCancelled(result);
		if (listener != null)
			listener.onCancel();
		running = false;
		if (pd != null)
			pd.dismiss();

	}

	@Override
	protected List<Pair<File, Boolean>> doInBackground(Pair<File, List<IWord>>... params) {
		List<Pair<File, Boolean>> result = null;
		if (params == null)
			return result;
		result = new ArrayList<Pair<File, Boolean>>();
		for (Pair<File, List<IWord>> p : params) {
			Boolean saveSuccess = doSave(p.first, p.second);
			result.add(Pair.create(p.first, saveSuccess));
		}
		
		return result;
	}
	private boolean doSave(File saveFile,List<IWord> data){
		FileOutputStream os = null;
		FileChannel fileChannel = null;
		boolean succeed = true;
		// Set to 1 once the preview bitmap exists, so finally recycles only a bitmap that was
		// created.
		int recycleCount = 0;
		Bitmap previewPic = null;
		OutputStream picOS = null;
		try {
			os = new FileOutputStream(saveFile);
			List<IWord> picWords = new ArrayList<IWord>(10);
			fileChannel = os.getChannel();
			int size = data.size();
			for (int i = 0;i < size;++i) {
				if (!running) {
					return false;
				}
				IWord word = data.get(i);
				ByteBuffer bb = word.toByteBuffer();
				writeData(fileChannel, DataTypeConversion.int2ByteBuffer(bb.capacity()));
				writeData(fileChannel, bb);
				// The size check comes before adding, so a word can still be added when the list
				// holds 10, capping it at 11.
				if (RichWordType.HANDWRITEWORD == word.getType() && picWords.size() <= 10)
					picWords.add(word);
			}
			fileChannel.force(true);// flush 到文件系统
			previewPic = Bitmap.createBitmap(AnotherWriter.gridItemWidth.intValue(), AnotherWriter.panelWidth.intValue(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(previewPic);
			int previewWordSize = picWords.size();
			recycleCount=1;
			c.drawColor(Color.WHITE);
			for (int i = 0;i < previewWordSize;++i) {
				IWord w = picWords.get(i);
				w.draw(c);
				// Each word draws at the origin after the canvas has shifted right by the widths
				// of the words before it.
				c.translate(w.getDrawWidth(), 0);
			}
			final String fName = saveFile.getName();
			// Deletes old previews whose names start with this file's name and a dash and end in
			// .jpg, so previews of other files whose names begin with this one stay.
			File[] needDel=saveFile.getParentFile().listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					if (filename.startsWith(fName+"-")&&filename.endsWith(".jpg")) {
						return true;
					}
					return false;
				}
			});
			for (File f : needDel)
				f.delete();
			String pPath = saveFile.getParentFile().getPath();
			// Built by DateUtil from the prefix fName plus a dash and the suffix .jpg, the pattern
			// the deletion above removes.
			String picName = DateUtil.getSimpleDateString(fName+"-", ".jpg");
			File picFile = new File(pPath, picName);
			picOS = new FileOutputStream(picFile);
			previewPic.compress(Bitmap.CompressFormat.JPEG, 90, picOS);
			
		} catch (Exception e) {
			// A failure anywhere, including the preview after the data was already forced to disk,
			// reports false for this file.
			succeed = false;
		} finally {
			CommonUtil.closeQuitely(fileChannel,os,picOS);
			if (recycleCount!=0)
				previewPic.recycle();
		}
		return succeed;
	}

	private static void writeData(FileChannel fc, ByteBuffer data) throws IOException {
		// FileChannel.write may write fewer bytes than remain, so it repeats until the buffer is
		// drained.
		while (data.hasRemaining())
			fc.write(data);

	}

}
