/*
 * Loads files of length-prefixed word records on a background thread and parses each record into
 * an IWord. Each record is a 4-byte big-endian length followed by that many bytes, the layout
 * DataSaver writes. The listener hears onStart, then either onFinish with one file and word-list
 * pair per input file, or onCancel.
 */
package org.peltevia.handwrite.file;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.peltevia.handwrite.parser.AParseTask;
import org.peltevia.handwrite.richword.IWord;
import org.peltevia.handwrite.richword.SimpleWordParser;
import org.peltevia.utils.CommonUtil;

public class DataLoader extends AsyncTask<File, Pair<File, String>, List<Pair<File, List<IWord>>>> {
	private boolean running = true;
	private MyProgressListener listener;
	private ProgressDialog pd = null;

	public DataLoader(ProgressDialog pd,MyProgressListener listener) {
		this.pd = pd;
		this.listener = listener;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null)
			listener.onStart();
		// running is the cancel signal that doLoad checks between records.
		running = true;
		pd.show();
	}

	protected void onPostExecute(List<Pair<File, List<IWord>>> result) {
		super.onPostExecute(result);
		if (listener != null)
			listener.onFinish(result);
		pd.dismiss();
	}

	protected void onProgressUpdate(Pair<java.io.File, String>... values) {
		super.onProgressUpdate(values);
	}

	protected void onCancelled() {
		super.onCancelled();
		if (listener != null)
			listener.onCancel();
		running = false;
		if (pd != null)
			pd.dismiss();

	}

	@Override
	protected List<Pair<File, List<IWord>>> doInBackground(File... params) {
		List<Pair<File, List<IWord>>> result = null;
		// A null argument array gives a null result rather than an empty list.
		if (params == null)
			return result;
		result = new ArrayList<Pair<File, List<IWord>>>();
		for (File loadFile : params) {
			List<IWord> words = doLoad(loadFile);

			result.add(Pair.create(loadFile, words));
		}

		return result;
	}

	private List<IWord> doLoad(File loadFile) {
		FileInputStream in = null;
		List<IWord> list = new ArrayList<IWord>();
		try {
			in = new FileInputStream(loadFile);
			FileChannel fileChannel = in.getChannel();
			long fileSize = fileChannel.size();
			MappedByteBuffer mbb = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileSize);
			((Buffer) mbb).flip();
			((Buffer) mbb).limit(mbb.capacity());
			long pos = mbb.position();
			while (pos < fileSize) {
				int len = mbb.getInt();
				// A length over 50000000 is treated as corrupt; that exception, like any read or
				// parse failure, is caught below, and the words parsed so far are returned.
				if (len > 50000000)
					throw new InvalidEntity();
				if (!running || isCancelled()) {
					CommonUtil.closeQuitely(fileChannel);
					// On cancel the file yields null instead of a partial list.
					return null;
				}
				byte[] bytes = new byte[len];
				mbb.get(bytes);
				IWord word = SimpleWordParser.parseWord(bytes, AParseTask.Level.FATEST);

				list.add(word);
				pos = mbb.position();
			}
		} catch (Exception e) {

		} finally {
			CommonUtil.closeQuitely(in);
		}

		return list;
	}

}
