/*
 * Runs a background maintenance pass over the app's handwriting documents and their JPEG previews,
 * and reports start and finish to an optional listener on the UI thread. processCache works in a
 * fixed order: a one-time cache wipe, a one-time copy of bundled default files, moving .bin files
 * from the app directory into the data directory, creating or pruning previews for the data
 * directory and for each email attachment subdirectory, and deleting data subdirectories that no
 * longer match a document. Failures are printed and swallowed, so no Exception from the pass
 * reaches the task framework.
 */
package org.peltevia.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.peltevia.AnotherWriter;
import org.peltevia.AppDirs;
import org.peltevia.activity.MainActivity;
import org.peltevia.timestamp.TimestampUtils;
import org.peltevia.handwrite.item.WriteItem;
import org.peltevia.handwrite.export.HandwriteFileIo;
import org.peltevia.utils.NameChecker;

public class CacheSyncTask extends AsyncTask<Void, Void, Void> {
		
	private static final String TAG = CacheSyncTask.class.getSimpleName();
	/**
	 * Each suffix filter is combined with FileFileFilter so that directories with matching names
	 * are never picked; binOrGzipFilter selects document sources and jpgFilter selects previews.
	 */
	private IOFileFilter binFilter = FileFilterUtils.and(FileFilterUtils.suffixFileFilter(".bin"), FileFileFilter.FILE);
	private IOFileFilter jpgFilter = FileFilterUtils.and(FileFilterUtils.suffixFileFilter(".jpg"), FileFileFilter.FILE);
	private IOFileFilter gzipFilter = FileFilterUtils.and(FileFilterUtils.suffixFileFilter(".gzip"), FileFileFilter.FILE);
	private IOFileFilter binOrJpgFilter = FileFilterUtils.or(binFilter, jpgFilter);
	private IOFileFilter binOrGzipFilter = FileFilterUtils.or(binFilter, gzipFilter);
	
	/**
	 * Holds the MainActivity passed in for the task's whole lifetime; it supplies shared
	 * preferences, assets, and the cache and files directories.
	 */
	private Context context;
	private final CacheSyncTask.CacheListener listener;


    /**
     * listener may be null; both callbacks check for that before calling it.
     */
    public CacheSyncTask(MainActivity context, CacheSyncTask.CacheListener listener) {
			this.context = context;
			this.listener = listener;
    }

    /**
     * Runs on the UI thread before doInBackground, so onStart is seen before any file work begins.
     */
    @Override
    protected void onPreExecute() {
            super.onPreExecute();

            if(listener!=null) {
                listener.onStart();
            }
    }

		/**
		 * Runs on a worker thread; lowering its priority keeps file scanning and bitmap rendering
		 * from competing with the UI thread.
		 */
		@Override
		protected Void doInBackground(Void... params) {
            // 降低线程优先级
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			return processCache();
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
				super.onProgressUpdate(values);
		}

		/**
		 * Runs on the UI thread after processCache returns; because processCache catches every
		 * Exception, onFinish is still reached when a sync step failed.
		 */
		@Override
		protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				// 完成初始化
				if(listener!=null) {
					listener.onFinish();
				}

		}
		
	private Void processCache() {
        try {
            // 清除预览缓存文件
            SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // The flag is written only after both directories are deleted, so an interrupted wipe
            // repeats on the next run; once the flag is set, the wipe never runs again.
            if (!pref.contains("clear_cache_201606301748")) {
                FileUtils.deleteQuietly(context.getCacheDir());
                FileUtils.deleteQuietly(context.getFilesDir());
                Log.d(TAG, "clearPreviewCache !!");
                pref.edit().putBoolean("clear_cache_201606301748", true).commit();
            }

            // 同步资源文件
            // 在项目资源文件夹中的文件为默认存在的文件，仅当第一次安装时使用，因此，使用单独的标记来区分
            pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // The flag is committed only when the asset list is non-empty and every copy
            // succeeded: an IOException jumps to the catch before the commit, so the copy is
            // retried next time.
            if (!pref.contains("first_open_201608041244")) {
                InputStream inputStream = null;
                FileOutputStream os = null;

                try {
                    String[] list = context.getAssets().list("defaultfiles");
                    if (list != null && list.length != 0) {
                        // Previews are listed once, before copying, from the top level of the
                        // preview cache only.
                        Collection<File> jpgs = FileUtils.listFiles(AppDirs.getPreviewCacheDir(context), jpgFilter, null);

                        for (String fileName : list) {
                            inputStream = context.getAssets().open("defaultfiles" + File.separator + fileName);
                            os = new FileOutputStream(new File(AppDirs.getDataDir(), fileName));

                            IOUtils.copy(inputStream, os);

                            // Streams are closed inside the loop so each asset's handles are
                            // released before the next is opened; the finally block covers the
                            // pair still open when an exception escapes.
                            IOUtils.closeQuietly(inputStream);
                            IOUtils.closeQuietly(os);

                            // Any preview whose name starts with the copied file's name is
                            // deleted. For example, copying "demo.bin" removes "demo.bin-….jpg",
                            // so syncFiles renders a fresh preview from the new content.
                            for (File f : jpgs) {
                                if (f.getName().startsWith(fileName)) {
                                    FileUtils.deleteQuietly(f);
                                }
                            }
                        }

                        pref.edit().putBoolean("first_open_201608041244", true).commit();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(inputStream);
                    IOUtils.closeQuietly(os);
                }
            }

						// 复制应用文件夹中的文档到文档文件夹，并清理位图
						copyDirectoryAndClean();
						
						// 同步应用文档文件夹到预览文件夹
						syncFiles(AppDirs.getDataDir(), AppDirs.getPreviewCacheDir(context));
						
						// 同步邮件附件文件夹到预览文件夹
						org.peltevia.database.CacheQueries.getDbHelper().getReadableDatabase();
						// A subdirectory is kept only if NameChecker accepts its name and it is a
						// directory; each kept one is synced into a preview subdirectory of the
						// same name, which is created when absent.
						File[] dirs = AppDirs.getEmailDir().listFiles(new FilenameFilter() {
								@Override
								public boolean accept(File dir, String name) {
										return NameChecker.isValidName(name) && new File(dir, name).isDirectory();
								}
						});
						
						for (File dir : dirs) {
								String dirName = dir.getName();
								File emailDir = new File(AppDirs.getEmailDir(), dirName);
								File previewDir = new File(AppDirs.getPreviewCacheDir(context), dirName);
								if (!previewDir.exists()) {
										previewDir.mkdirs();
								}
								syncFiles(emailDir, previewDir);
						}
						
						// Runs last, once the data-directory documents are final, so directories
						// are judged against the current set of document base names.
						removeStaleDirectories();
						
        }catch (Exception ex) {
					ex.printStackTrace();
				}
        return null;
    }
	
		/**
		 * Keeps one preview in `to` per source in `from`. A preview named "x.bin-….jpg" maps to
		 * source "x.bin.gzip" and to "x.bin", whichever exist. Only top-level files are scanned.
		 */
		private void syncFiles(File from, File to) {
						// Both listings pass a null directory filter, so only files directly
						// inside from and to are considered.
						Collection<File> fromFiles = FileUtils.listFiles(from, binOrGzipFilter, null);
						Collection<File> toFiles = FileUtils.listFiles(to, jpgFilter, null);
						Set<File> leftFromFiles = new HashSet<File>(fromFiles);
						Map<File, File> toMap = new HashMap<File, File>();
						// Maps each existing source to a preview. For example, "note.bin-x.jpg" is
						// cut at index 4, and "note.bin" and "note.bin.gzip" are then checked in
						// from. A preview without ".bin" in its name, or without an existing
						// source, gets no entry.
						for (File file : toFiles) {
								String fileName = file.getName();
								int endIndex = fileName.indexOf(".bin");
								if (endIndex == -1) {
										continue;
								}
								File binFile = new File(from, fileName.substring(0, endIndex) + ".bin");
								File gzipFile = new File(from, fileName.substring(0, endIndex) + ".bin" + ".gzip");

								if(gzipFile.exists() && gzipFile.isFile()) {
									toMap.put(gzipFile, file);
								}
								if(binFile.exists() && binFile.isFile()) {
									toMap.put(binFile, file);
								}
						}
						
						// keySet is a live view, so removeAll on it also drops entries from toMap.
						// Sources that already have a preview are first removed from fromFiles so
						// they are not rendered again; keys that are among the scanned sources are
						// then removed, and only previews for the keys still left are deleted.
						Set<File> leftToKeys = toMap.keySet();
						// 将两边都有的文件移除掉，避免重复生成预览图片
						fromFiles.removeAll(leftToKeys);
						leftToKeys.removeAll(leftFromFiles);
						
						// 删除不在源文件集合中的预览图片
						for (File key : leftToKeys) {
								FileUtils.deleteQuietly(toMap.get(key));
						}
						
						// 将左边的多余文件生成预览图片输出到目标文件夹
						for (File source : fromFiles) {
								// A non-positive limit throws out of syncFiles into processCache's
								// catch, which ends the whole pass, including the later email
								// syncs and removeStaleDirectories.
								int maxWords = AnotherWriter.defaultLimit;
								if (maxWords <= 0) {
										throw new IllegalArgumentException(String.format("end %d must great than start %d !", maxWords, 0));
								}
								
								// For a source "x.bin" this path is "x.bin.gzip"; for a gzip
								// source it is never consulted, because the first branch below is
								// taken.
								File gzipFile = new File(source.getPath() + ".gzip");
								List<WriteItem> words = null;
								// A gzip beside its plain bin is the same document: the bin renders
								// it below, from this gzip, so it gets a single preview.
								if(source.getPath().endsWith(".gzip") && fromFiles.contains(new File(source.getPath().replaceFirst("\\.gzip$", "")))) {
										continue;
								}

								// Loading prefers compressed data: a gzip source reads itself, a
								// bin with a gzip sibling reads the sibling, and only a lone bin
								// is read as plain.
								if(source.getPath().endsWith(".gzip")){
									words = HandwriteFileIo.loadGzipWords(source, maxWords);
								}else if(gzipFile.exists() && gzipFile.isFile()){
									words = HandwriteFileIo.loadGzipWords(gzipFile, maxWords);
								}else {
									words = HandwriteFileIo.loadWords(source, maxWords);
								}
								
								int gridCellSize = AnotherWriter.gridItemWidth.intValue();
								int panelWidth = AnotherWriter.panelWidth.intValue();
								
								// The preview is named from the part before the first ".bin", so
								// "x.bin" and "x.bin.gzip" both yield "x.bin", and the mapping
								// loop above can tie the preview back to either source.
								int endIndex = source.getName().indexOf(".bin");
								if (endIndex == -1) {
										continue;
								}
								String fileName = source.getName().substring(0, endIndex) + ".bin";
								Bitmap bitmap = HandwriteFileIo.renderHandwriteBitmap(words, fileName, gridCellSize, panelWidth);
								// The stream is closed and the bitmap recycled in finally, so a
								// failed write neither holds the file handle nor keeps the
								// bitmap's pixel memory. A failed write is only printed, and that
								// source, having no preview, is rendered again on the next pass.
								OutputStream os = null;
								try {
										String previewName = TimestampUtils.appendTimestamp(fileName + '-', ".jpg");
										File previewFile = new File(to, previewName);
										os = new FileOutputStream(previewFile);
										bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
								} catch (Exception e) {
										e.printStackTrace();
								} finally {
										IOUtils.closeQuietly(os);
										if (bitmap != null) {
												bitmap.recycle();
										}
								}
						}
	}
	
	/**
	* 移除不再使用的文件夹
	*/
	private void removeStaleDirectories() {
			// 获取使用的目录列表
		Collection<File> validFiles = FileUtils.listFiles(AppDirs.getDataDir(), 
																					FileFilterUtils.or(binFilter, gzipFilter),
																					null);
		// Collects base names up to the first dot; for example, both "note.bin" and
		// "note.bin.gzip" give "note". Only top-level documents of the data directory count.
		Set<String> names = new HashSet<String>();
		for (File validFile : validFiles) {
			String name = validFile.getName();
			try {
				names.add(name.substring(0, name.indexOf(".")));
			} catch (Exception e) {
				Log.e(TAG, "found an unexceped file:" + name);
			}
		}
			
			// remove all stale dirs
			String[] dirs = AppDirs.getDataDir().list(DirectoryFileFilter.DIRECTORY);
			// list returns null when the data directory cannot be read, and then nothing is
			// deleted. Otherwise every subdirectory whose name is not a collected base name is
			// deleted with its contents, and a failed delete is printed while the loop continues.
			if (dirs != null) {
					String base = AppDirs.getDataDir().getPath();
					for (String dir : dirs) {
							if (!names.contains(dir)) {
									try {
											FileUtils.deleteDirectory(new File(base + File.separator + dir));
									} catch (IOException e) {
										e.printStackTrace();
									}
							}
					}
			}
	}
	
	/**
	* 拷贝文档文件，并删除源文件及位图
	*/
	private void copyDirectoryAndClean() {
			try {
					// The filter requires regular files, so only .bin files at the top level of
					// the app directory are copied and subdirectories are not entered.
					FileUtils.copyDirectory(AppDirs.getAppDir(), AppDirs.getDataDir(), binFilter);
					// Deletion runs only after the copy returns, so a copy IOException leaves the
					// app directory untouched. It then removes top-level .bin and .jpg files from
					// the app directory and top-level .jpg previews left in the data directory.
					Collection<File> toDelFiles = FileUtils.listFiles(AppDirs.getAppDir(), binOrJpgFilter, null);
					toDelFiles.addAll(FileUtils.listFiles(AppDirs.getDataDir(), jpgFilter, null));
					for (File file : toDelFiles) {
							FileUtils.deleteQuietly(file);
					}
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
  /**
   * Both callbacks are invoked on the UI thread, from onPreExecute and onPostExecute.
   */
  public interface CacheListener{

    public void onStart();
    public void onFinish();
  }
}
