/*
 * A handwriting editor screen. Strokes drawn on the writer are parsed into words and inserted into
 * the editor surface, and buttons delete words, add spaces or line breaks, and turn pages. Edits
 * mark the content unsaved. Loads and saves run as background tasks behind a non-cancelable
 * progress dialog that has its own Cancel button. Before a load or a new empty document replaces
 * unsaved words, a dialog offers to save first, and the save's finish callback then starts the
 * load or the clear. The saved flag and the current target file are shared by all these paths:
 * they decide whether the prompt appears and where the next save writes.
 */
package org.peltevia.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import org.peltevia.AnotherWriter;
import org.peltevia.DirHelper;
import org.peltevia.R;
import org.peltevia.handwrite.file.DataLoader;
import org.peltevia.handwrite.file.DataSaver;
import org.peltevia.handwrite.file.MyProgressListener;
import org.peltevia.handwrite.mode.AWriter;
import org.peltevia.handwrite.mode.CustomPatchSizeWriter;
import org.peltevia.handwrite.mode.EditorSurfaceView;
import org.peltevia.handwrite.mode.OnPageListener;
import org.peltevia.handwrite.parser.AParseTask;
import org.peltevia.handwrite.richword.IWord;
import org.peltevia.utils.DateUtil;
import org.peltevia.utils.RepeatListener;

/**
 * Views are looked up only in onCreateView, so it must run before any method that reaches the
 * editor surface, including isSaved.
 */
public class SFEditor extends Fragment implements AParseTask.ParseFinishListener, View.OnClickListener {

	private static final String TAG = SFEditor.class.getSimpleName();
	/**
	 * Used as the patch width only when the writer is a CustomPatchSizeWriter; the writer's
	 * current patch height is kept.
	 */
	private static final float DEFAULT_PATCH_WIDTH = 2000.0f;
	private EditorSurfaceView sfEditor;
	private RepeatListener repeatListener;
	private DataSaver dataSaver;
	private DataLoader dataLoader;
	/**
	 * This is only half of the saved state, because isSaved also treats an empty word list as
	 * saved.
	 */
	private boolean hasSaved;
	/**
	 * Target of the next save. When it is null, doSave creates a new date-named ".bin" file; a
	 * successful load sets it, and starting a new document resets it to null.
	 */
	private File saveFile;

	private TextView pagesTextView;
	private AWriter writer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 处理点击连续触发

		repeatListener = new RepeatListener() {
			{
				setStep(5L);
			}

			@Override
			public void repeatAction(View v) {
				onClick(v);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.sf_fragment_editor,
				null);
		pagesTextView = (TextView) v.findViewById(R.id.pages);
		// The indicator shows page 1 of 1 until the surface reports a page change.
		String text = getActivity().getString(R.string.pages,
				1,
				1);
		pagesTextView.setText(text);

		ImageButton enterBtn = (ImageButton) v.findViewById(R.id.enterBtn);
		enterBtn.setOnClickListener(this);

		ImageButton delBtn = (ImageButton) v.findViewById(R.id.delBtn);
		delBtn.setOnClickListener(this);

		enterBtn.setOnTouchListener(repeatListener);
		delBtn.setOnTouchListener(repeatListener);

		ImageButton spaceBtn = (ImageButton) v.findViewById(R.id.spaceBtn);
		spaceBtn.setOnClickListener(this);
		spaceBtn.setOnTouchListener(repeatListener);

		ImageView nextPageBtn = (ImageView) v.findViewById(R.id.nextPageBtn);
		nextPageBtn.setOnClickListener(this);
		nextPageBtn.setOnTouchListener(repeatListener);

		ImageView prevPageBtn = (ImageView) v.findViewById(R.id.prevPageBtn);
		prevPageBtn.setOnClickListener(this);
		prevPageBtn.setOnTouchListener(repeatListener);

		sfEditor = (EditorSurfaceView) v.findViewById(R.id.editorSurfaceView);

		writer = (AWriter) v.findViewById(R.id.writer);
		writer.setOnParseFinishListener(this);
		writer.setParseLevel(AParseTask.Level.FATEST);
		writer.setReqWordSize(0, AnotherWriter.fortyDp * 0.8f);// 设置要求数值会被writer计算处理
		if (writer instanceof CustomPatchSizeWriter) {
			CustomPatchSizeWriter cw = (CustomPatchSizeWriter) writer;
			// 数值在构造完成之后调用
			cw.recalPatchSize(DEFAULT_PATCH_WIDTH, cw.getPatchHeight());
		}
		// 设置自定义的手势
		writer.setSimpleOnGestureListener(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				sfEditor.singleClick(e);
				return true;
			}

		});

		sfEditor.setOnPageListener(new OnPageListener() {

			@Override
			public void onWordsChanged(int totalWords, int curWords) {

			}

			@Override
			public void onPageChanged(int curPage, int totalPage) {

				String text = getActivity().getString(R.string.pages,
						curPage,
						totalPage);
				pagesTextView.setText(text);
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The writer is null only if onCreateView never ran.
		if(writer!=null){
			writer.finish();
		}
	}

	public AWriter getWriter() {
		return writer;
	}

	@Override
	public void onParseFinish(List<IWord> words) {
		// A null parse result leaves both the words and the saved flag untouched.
		if (words != null) {
			sfEditor.insertWords(words);
			setSaved(false);
		}
	}

	@Override
	public void onFinished() {

	}

	@Override
	public void onClick(View v) {
		// The first switch performs the action. The second marks only delete, space and enter as
		// edits, because page turns change what is shown, not the content, and so keep the saved
		// state.
		int id = v.getId();
		switch (id) {
		case R.id.delBtn:
			sfEditor.delWord();
			break;
		case R.id.spaceBtn:
			sfEditor.insertSpace();
			break;
		case R.id.enterBtn:
			sfEditor.insertEnter();
			break;
		case R.id.prevPageBtn:
			sfEditor.prevPage();
			break;
		case R.id.nextPageBtn:
			sfEditor.nextPage();
			break;
		}
		
		// 编辑操作后标记为未保存
		switch(id){
		case R.id.delBtn:
		case R.id.spaceBtn:
		case R.id.enterBtn:
			setSaved(false);
			break;
		}
	}
	public void createEmptyFile(){
		if (!isSaved()) {// 当前内容未保存
			showSavedDialog(Action.CREATE, null);
		} else {
			// With nothing to lose, the document is cleared at once. Resetting saveFile makes the
			// next save create a new file instead of overwriting the previous one.
			setSaved(false);
			saveFile = null;
			sfEditor.getRichWordHelper().clear();
		}
		
		
	}
	public static enum Action {
		LOAD, CREATE
	}

	/**
	 * The Cancel button only dismisses the dialog, leaving the words, the file and the flag as
	 * they were; LOAD and CREATE each add a save-first choice and a discard choice.
	 */
	private void showSavedDialog(final Action action, final File file) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
		builder.setTitle(R.string.save_file);
		builder.setMessage(R.string.forget_save);
		switch (action) {
		case LOAD:
			builder.setPositiveButton(R.string.load_and_save,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog,
								int which) {
							// The prompt stays open while saving and is dismissed only in
							// onFinish, which then starts the load; a cancelled save just marks
							// the content unsaved.
							doSave(new MyProgressListener() {

								@Override
								public void onStart() {
								}

								@Override
								public void onCancel() {
									setSaved(false);
								}

								@Override
								public void onFinish(Object t) {
									dialog.dismiss();
									loadWork(file);
								}
							});
						}

					}).setNeutralButton(R.string.load_and_donot_save,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							dialog.dismiss();
							loadWork(file);
						}
					});
			break;
		case CREATE:
			builder.setPositiveButton(R.string.create_and_save,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog,
								int which) {
							doSave(new MyProgressListener() {

								@Override
								public void onStart() {
								}

								@Override
								public void onCancel() {
									setSaved(false);
								}

								@Override
								public void onFinish(Object t) {
									// The flag is set true before clearing; isSaved would report
									// true anyway once the word list is empty.
									setSaved(true);
									// 清空当前的所有文字
									sfEditor.getRichWordHelper().clear();
									saveFile = null;
									dialog.dismiss();
								}
							});
						}

					}).setNeutralButton(R.string.create_and_donot_save,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							// 清空当前的所有文字
							setSaved(false);
							sfEditor.getRichWordHelper().clear();
							saveFile = null;
							dialog.dismiss();
						}
					});
			break;
		}
		builder.create().show();
	}

	public void doLoad(final File file) {
		if (!isSaved()) {// 当前内容未保存
			showSavedDialog(Action.LOAD, file);
		} else {
			loadWork(file);
		}
	}

	private void loadWork(final File file) {
		// An AsyncTask can execute only once, so a new loader is built only when none exists or
		// the last one has finished; a pending or running loader is reused as it is.
		if (dataLoader == null
				|| dataLoader.getStatus() == AsyncTask.Status.FINISHED) {
			final ProgressDialog pd = new ProgressDialog(getActivity());
			pd.setTitle(R.string.load_file);
			pd.setMessage(getActivity().getString(
					R.string.loading));
			pd.setCancelable(false);
			pd.setButton(DialogInterface.BUTTON_NEGATIVE,
					getActivity().getString(
							R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								setSaved(false);// 假设未保存
								// The flag is set to unsaved before cancelling, because a
								// half-finished load leaves the editor's words uncertain.
								dataLoader.cancel(true);
								pd.dismiss();
								break;
							}
						}
					});
			dataLoader = new DataLoader(pd, new MyProgressListener() {

				@Override
				public void onStart() {
					// Flagging unsaved at the start means that, unless onFinish gets data, the
					// next load or create will prompt.
					setSaved(false);// 预先设置未保存
				}

				@Override
				public void onFinish(Object obj) {
					List<Pair<File, List<IWord>>> result = (List<Pair<File, List<IWord>>>) obj;
					// Only the first loaded pair is used; an empty result keeps the current words
					// unsaved and bound to their own file.
					if (result.size() > 0) {
						Pair<File, List<IWord>> data = result.get(0);
						sfEditor.getRichWordHelper().setWords(data.second);
						setSaved(true);
						// saveFile takes the requested file, not data.first, so later saves
						// overwrite the file that was loaded.
						saveFile = file;
					}
				}

				@Override
				public void onCancel() {
					setSaved(false);
				}
			});

		}

		// A load requested while another is running only shows a toast and is dropped; a pending
		// loader is started with this file.
		if (dataLoader.getStatus() == AsyncTask.Status.RUNNING) {
			Toast.makeText(getActivity(), R.string.loading,
					Toast.LENGTH_SHORT).show();
		} else if (dataLoader.getStatus() == AsyncTask.Status.PENDING) {
			dataLoader.execute(file);
		}
	}

	public void doSave(MyProgressListener pListener) {
		// Same reuse rule as the loader: a new saver and progress dialog are built only when none
		// exists or the last one has finished.
		if (dataSaver == null
				|| dataSaver.getStatus() == AsyncTask.Status.FINISHED) {
			final ProgressDialog pd = new ProgressDialog(getActivity());
			pd.setTitle(R.string.save_file);
			pd.setMessage(getActivity().getString(
					R.string.saving));
			pd.setCancelable(false);
			pd.setButton(DialogInterface.BUTTON_NEGATIVE,
					getActivity().getString(
							R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								setSaved(false);// 假设未保存
								dataSaver.cancel(true);
								pd.dismiss();
								break;
							}
						}
					});

			// With no listener given, the default one marks the content saved on finish. A
			// listener passed while an earlier saver is still pending or running is not used,
			// because that saver is kept.
			MyProgressListener listener = pListener;
			if (listener == null) {
				listener = new MyProgressListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onFinish(Object obj) {
						setSaved(true);
					}

					@Override
					public void onCancel() {
						setSaved(false);
					}
				};
			}
			dataSaver = new DataSaver(pd, listener);
		}

		if (dataSaver.getStatus() == AsyncTask.Status.RUNNING) {
			Toast.makeText(getActivity(), R.string.saving,
					Toast.LENGTH_SHORT).show();
		} else if (dataSaver.getStatus() == AsyncTask.Status.PENDING) {
			// The first save of a new document names its file from DateUtil with a ".bin" suffix,
			// and keeping it in saveFile sends later saves to the same file.
			if (saveFile == null) {
				String fileName = DateUtil.getSimpleDateString(null,
						".bin");
				saveFile = DirHelper.getFile(fileName);
			}

			List<IWord> words = sfEditor.getRichWordHelper().getWords();
			dataSaver.execute(Pair.create(saveFile, words));
		}
	}

	public void setSaved(boolean hasSaved) {
		this.hasSaved = hasSaved;
	}

	public boolean isSaved() {
		// For example, with hasSaved false and zero words this returns true, so creating or
		// loading over an empty editor skips the prompt.
		return hasSaved || sfEditor.getRichWordHelper().getWords().size() == 0;
	}

}
