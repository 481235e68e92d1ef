/*
 * Shows handwritten notes from a preview cache directory in a swipe-menu list, with a navigation
 * drawer whose expandable list holds two groups: local folders from the cache database (headed by
 * a default folder) and subdirectories of the email directory. Picking a drawer entry reloads
 * NoteListAdapter, either filtered by folder id or pointed at another directory. FileObservers on
 * watched directories, like onResume, send a message to the main-thread handler, which refreshes
 * the adapter. The views exist only after initViews runs, which needs write storage permission, so
 * fields such as noteAdapter may still be null. Long press enters an action mode for moving,
 * deleting or selecting notes, while per-item buttons open, label, describe, export or delete one
 * note.
 */
package org.peltevia.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import com.tubb.smrv.SwipeMenuRecyclerView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.peltevia.AnotherWriter;
import org.peltevia.AppDirs;
import org.peltevia.R;
import org.peltevia.adapter.NoteDirAdapter;
import org.peltevia.adapter.NoteListAdapter;
import org.peltevia.browser.BrowserFragment;
import org.peltevia.cache.CacheSyncTask;
import org.peltevia.database.CacheQueries;
import org.peltevia.device.DeviceInfo;
import org.peltevia.dialog.LabelSettingFragment;
import org.peltevia.dialog.LocalDirFragment;
import org.peltevia.dialog.ProgressFragment;
import org.peltevia.handwrite.export.ExportDialog;
import org.peltevia.handwrite.io.HandwriteLoadTask;
import org.peltevia.handwrite.io.TaskCallback;
import org.peltevia.handwrite.item.PagedItemList;
import org.peltevia.utils.CommonUtils;
import org.peltevia.utils.DimenUtils;
import org.peltevia.utils.HardwareUtils;

public class MainActivity extends AppCompatActivity {

  private static final String TAG = MainActivity.class.getSimpleName();

  /**
   * Item clicks read this to choose between a fragment in the second pane and a new activity.
   */
  private boolean twoPane; // true when the two-pane layout is present

  /**
   * Set to this in onCreate and used as the context by the listeners below.
   */
  MainActivity activity;

  /**
   * Time of the back press that last showed the exit toast; a second press within 2000 ms of it
   * finishes the activity.
   */
  private long lastBackPressTime;

  /**
   * Only one export load runs at a time: a new task is made only when there is none or the
   * previous one has finished.
   */
  HandwriteLoadTask loadTask;

  /**
   * Keyed by directory path so each directory gets one observer. Holding the observers here also
   * keeps them referenced until onDestroy stops them.
   */
  private Map<String, FileObserver> fileObservers = new HashMap<>();

  /**
   * Built as a field initializer, so it is bound to the main thread's looper. FileObserver events
   * arrive on a background thread and are forwarded here, so the adapter refresh runs on the UI
   * thread.
   */
  private Handler handler = new Handler(){
    @Override
    public final void handleMessage(Message msg) {
      super.handleMessage(msg);
      // 9999 is the only message handled here, and both the observers and onResume send it.
      // noteAdapter is null when initViews has not run because permission is still missing.
      if( msg != null && msg.what == 9999 ) {
        if( noteAdapter != null ) {
          noteAdapter.refresh();
        }
      }
    }
  };

  /**
   * Note content sits next to its preview file with ".gzip" appended. For example, "cache/n1"
   * resolves to "cache/n1.gzip" if that exists as a regular file, and otherwise to "cache/n1"
   * itself. Used both when deleting a note and when reporting its location and size.
   */
  private static File resolveContentFile(File previewFile) {
    String path = previewFile.getPath();
    File f = new File(path + ".gzip");
    if( f.exists() && f.isFile() ) {
      return f;
    }
    return previewFile;
  }

  /**
   * FileObserver watches only the named directory, not its subdirectories. Any modify, create or
   * delete event in it queues a refresh. A path already in the map is ignored, so repeated calls
   * stay cheap.
   */
  private void watchDirectory(String dir) {
    if( !fileObservers.containsKey(dir) ) {
      FileObserver observer = new FileObserver(dir, FileObserver.MODIFY | FileObserver.CREATE | FileObserver.DELETE) {
        @Override
        public final void onEvent(int event, String path) {
          handler.sendEmptyMessage(9999);
        }
      };
      observer.startWatching();
      fileObservers.put(dir, observer);
    }
  }

  /**
   * Deletes the notes one after another. deleteNote logs or ignores file errors rather than
   * throwing, so one failure does not stop the rest.
   */
  public static void deleteNotes(final List<NoteListAdapter.NoteItem> notes) {
    for( NoteListAdapter.NoteItem note : notes ) {
      deleteNote(note);
    }
  }

  /**
   * Removes every trace of one note: its content file, its raw directory, its JPG images in the
   * parent directory and its folder mapping row. It does not touch the adapter, so callers refresh
   * the list afterwards.
   */
  public static void deleteNote(final NoteListAdapter.NoteItem note) {
    FileUtils.deleteQuietly(resolveContentFile(note.previewFile));
    try {
      // Unlike deleteQuietly, this can throw; the exception is only printed, so the remaining
      // cleanup still runs.
      FileUtils.deleteDirectory(note.rawFile);
    } catch( IOException e ) {
      e.printStackTrace();
    }
    // Matches any .jpg in the note's parent directory whose name begins with the note's base name.
    File pictures[] = note.parentDir.listFiles(new FilenameFilter() {
      @Override
      public final boolean accept(File dir, String filename) {
        return filename.startsWith(note.baseName) && filename.endsWith(".jpg");  // 删除笔记相关的 JPG
      }
    });
    // 删除对应的图片
    for( File pic : pictures ) {
      FileUtils.deleteQuietly(pic);
    }

    // The mapping row is keyed by file_name equal to baseName. Removing it drops the note's folder
    // assignment along with the files.
    SQLiteDatabase db = CacheQueries.getDbHelper().getWritableDatabase();
    db.delete("table_folder_file_mapper", " file_name = ? ", new String[]{note.baseName});

  }

  NoteListAdapter noteAdapter;

  /**
   * Overrides the drawer panel's layout width in pixels; callers pass a third of the screen width.
   */
  private void setDrawerWidth(int px) {
    RelativeLayout nav_view = (RelativeLayout)findViewById(R.id.nav_view);

    ViewGroup.LayoutParams lp = nav_view.getLayoutParams();
    lp.width = px;
    nav_view.setLayoutParams(lp);
  }

  /**
   * Name and id of the selected local folder. The id is null for the default folder, and both are
   * saved in onSaveInstanceState and restored in onCreate.
   */
  String currentDirName;
  String currentDirId;

  /**
   * Starts a new note in the current folder; it is hidden while an email directory is shown.
   */
  FloatingActionButton fab;
  /**
   * Needs the content view and storage permission, and must run only once. The note adapter is
   * created before the drawer adapter, and loadDirectories runs only after dirListAdapter exists
   * because it notifies that adapter.
   */
  private void initViews() {

    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    setTitle(getString(R.string.default_dir));

    fab = (FloatingActionButton)findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(MainActivity.this, BrowseOrEditActivity.class);
        intent.putExtra("file_dir_id", currentDirId);
        // Passes the current folder id, null for the default folder, together with editor type 6
        // to the browse/edit screen.
        intent.putExtra("editor_type", 6);
        startActivity(intent);
      }
    });

    DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
    android.support.v7.app.ActionBarDrawerToggle drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
    drawer.addDrawerListener(drawerToggle);
    // sync the toggle indicator with the drawer state
    drawerToggle.syncState();

    swipeRefreshLayout = ((SwipeRefreshLayout)findViewById(R.id.swipeRefresh));
    swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#ffff8800"), Color.parseColor("#ff99cc00"),
                                            Color.parseColor("#ff00ddff"), Color.parseColor("#ffcc0000"));
    // Pulling down runs a cache sync. The spinner stays on from onStart to onFinish, and then the
    // list is refreshed.
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

      @Override
      public final void onRefresh() {
        CacheSyncTask task = new CacheSyncTask(MainActivity.this, new CacheSyncTask.CacheListener() {
          @Override
          public final void onStart() {
            swipeRefreshLayout.setRefreshing(true);
          }

          @Override
          public final void onFinish() {
            swipeRefreshLayout.setRefreshing(false);
            if( noteAdapter != null ) {
              noteAdapter.refresh();
            }
          }
        });

        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool lets the
        // sync run beside other tasks such as the export load.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        } else {
          task.execute((Void)null);
        }

      }
    });

    // Grid item width uses the smaller screen dimension. In two-pane layout it is a quarter of
    // that minus 2×16 dp; for example, 1200 px at density 2 gives 300 − 64 = 236 px. In
    // single-pane layout it is the dimension minus both horizontal margins. The drawer takes a
    // third of the width in two-pane layout, or in single-pane layout when landscape; for example,
    // 1920 px gives 640 px.
    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    int screenHeight = getResources().getDisplayMetrics().heightPixels;
    int minDimen = screenWidth < screenHeight ? screenWidth : screenHeight;
    if( findViewById(R.id.twopane_container) != null ) {
      twoPane = true;
      AnotherWriter.gridItemWidth = minDimen * 0.25f - 2.0f * DimenUtils.dpToPx(this, 16.0f);
      setDrawerWidth(screenWidth / 3);
    } else {
      AnotherWriter.gridItemWidth = (float) (minDimen - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2);
      if( screenWidth > screenHeight ) {
        setDrawerWidth(screenWidth / 3);
      }
    }

    // Published as shared state in AnotherWriter together with gridItemWidth, for code outside
    // this activity.
    AnotherWriter.screenType = twoPane ? AnotherWriter.ScreenType.MODE_DUAL : AnotherWriter.ScreenType.MODE_SINGLE;

    // The preview cache root is both the adapter's default source and the first watched directory.
    File previewCacheDir = AppDirs.getPreviewCacheDir(MainActivity.this);
    watchDirectory(previewCacheDir.toString());

    noteAdapter = new NoteListAdapter(MainActivity.this, previewCacheDir);

    noteRecyclerView = ((SwipeMenuRecyclerView)findViewById(R.id.note_items));
    noteRecyclerView.setAdapter(noteAdapter);
    DividerItemDecoration itemDeco = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
    noteRecyclerView.addItemDecoration(itemDeco);
    noteRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    noteRecyclerView.setHasFixedSize(true);

    // Starts the selection action mode only when the adapter reports active as false, so a long
    // press while active starts nothing.
    noteAdapter.longPressListener = new NoteListAdapter.OnLongPressListener() {
      @Override
      public final void onLongPress(boolean active) {
        if( !active ) {
          startSupportActionMode(actionModeCallback);
        }
      }
    };

    noteAdapter.itemClickListener = itemClickListener;

    final ExpandableListView expandableListView = ((ExpandableListView)findViewById(R.id.notesDir));
    LayoutInflater inflater = LayoutInflater.from(this);

    expandableListView.addHeaderView(inflater.inflate(R.layout.nav_header_main, null));

    // Long-pressing any position that resolves to group 1 only shows a toast. Anything else opens
    // the non-cancelable local folder dialog, and confirming it rebuilds the drawer lists.
    expandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean handled = false;

        long pos = expandableListView.getExpandableListPosition(position);
        int itemType = ExpandableListView.getPackedPositionType(pos);
        int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
        int childPosition = ExpandableListView.getPackedPositionChild(pos);

        if( groupPosition > 0 ) {
          Toast.makeText(MainActivity.this, R.string.net_dir_edit_not_allowed, Toast.LENGTH_SHORT).show();
        } else {
          LocalDirFragment localDirDlg = new LocalDirFragment();
          localDirDlg.confirmListener = new LocalDirFragment.ConfirmListener() {
            @Override
            public final void onConfirmed() {
              loadDirectories();
            }
          };
          localDirDlg.setCancelable(false);
          localDirDlg.show(getSupportFragmentManager(), "localDir");
          handled = true;
        }

        return handled;
      }
    });

    // childData is indexed by group: group 0 holds local folders and group 1 holds email
    // directories.
    expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(final ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        boolean handled = true;

        final Map<String, String> child = childData.get(groupPosition).get(childPosition);
        // For a local folder, the adapter is filtered by the folder id under the dir sort field
        // and reads from the preview cache root; the default folder passes a null id.
        if( groupPosition == 0 ) {
          fab.setVisibility(View.VISIBLE);
          currentDirId = child.get("_id");
          currentDirName = child.get("cKey");
          setTitle(currentDirName);
          noteAdapter.reload(new HashMap<String, String>(1) { {
              put(NoteListAdapter.SortField.dir.name(), currentDirId);
            }
          }, AppDirs.getPreviewCacheDir(MainActivity.this));
        } else if( groupPosition == 1 ) {
          // For an email directory, the list comes from the subdirectory of the same name under
          // the preview cache, unfiltered. That directory is watched as well, and the add button
          // is hidden.
          String dirName = child.get("cKey");
          setTitle(dirName);
          fab.setVisibility(View.GONE);

          File watchingDir = new File(AppDirs.getPreviewCacheDir(MainActivity.this), dirName);
          watchDirectory(watchingDir.toString());
          noteAdapter.reload(null, watchingDir);
        }

        DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);
        return handled;
      }
    });

    // Group maps bind key gKey and child maps bind key cKey, each to the itemName view.
    dirListAdapter = new NoteDirAdapter(this, groupData, new String[]{"gKey"}, new int[]{R.id.itemName}, childData,
                                        new String[]{"cKey"}, new int[]{R.id.itemName}); // group's style
                                                                                         // child's style

    expandableListView.setAdapter(dirListAdapter);
    loadDirectories();

    // trigger a cache auto-sync
    swipeRefreshLayout.post(new Runnable() {
      @Override
      public void run() {
        CacheSyncTask task = new CacheSyncTask(MainActivity.this, new CacheSyncTask.CacheListener() {
          @Override
          public final void onStart() {
            swipeRefreshLayout.setRefreshing(true);
          }

          @Override
          public final void onFinish() {
            swipeRefreshLayout.setRefreshing(false);
            if( noteAdapter != null ) {
              noteAdapter.refresh();
            }
          }
        });
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        } else {
          task.execute((Void)null);
        }
      }
    });

    Log.e(TAG, "Umeng Device Info:" + DeviceInfo.getDeviceInfo(this));

  }

  private SimpleExpandableListAdapter dirListAdapter;
  /**
   * Both lists are cleared and refilled in place rather than replaced, because the drawer adapter
   * holds these same list instances.
   */
  private List<Map<String, String>> groupData = new ArrayList<Map<String, String>>(2);
  List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();

  /**
   * Rebuilds both drawer groups from resources, the database and the email directory, then
   * notifies the adapter. It is called at startup and after the local folder dialog is confirmed.
   */
  final void loadDirectories() {
    String groupItems[] = getResources().getStringArray(R.array.note_dir_group);

    groupData.clear();
    for( final String item : groupItems ) {
      groupData.add(new HashMap<String, String>(1){{put("gKey", item);}});
    }

    final List<Map<String, String>> default_folders = CacheQueries.queryFolders();
    // The default folder is prepended with a null _id, so child 0 of group 0 always means the
    // default folder.
    default_folders.add(0, new HashMap<String, String>(1){{
      this.put("_id", null);
      this.put("cKey", MainActivity.this.getString(R.string.default_dir));
    }});

    // Only subdirectories of the email directory become entries; each records its path under
    // emailDir and its name under cKey.
    File[] email_folders = AppDirs.getEmailDir().listFiles(new FileFilter() {
      @Override
      public final boolean accept(File pathname) {
        return pathname.isDirectory();
      }
    });

    List<Map<String, String>> shared_folders = new ArrayList<>();
    for( final File f : email_folders ) {
      shared_folders.add(new HashMap<String,String>(1){{
        put("emailDir", f.getPath());
        put("cKey", f.getName());
      }});
    }

    childData.clear();
    childData.add(default_folders);
    childData.add(shared_folders);
    dirListAdapter.notifyDataSetChanged();
  }

  /**
   * Dispatches on the id of the clicked view inside a list row. The note and its adapter position
   * come from the adapter.
   */
  private NoteListAdapter.OnItemClickListener itemClickListener = new NoteListAdapter.OnItemClickListener() {
    @Override
    public final void onItemClick(final View v, final int pos, final NoteListAdapter.NoteItem note) {
      switch( v.getId() ) {
        case R.id.smContentView:
        case R.id.img:
          // In selection mode a click toggles the note's selected flag and redraws only that row
          // instead of opening the note.
          if( noteAdapter.selectionMode ) {
            note.selected = !note.selected;
            noteAdapter.noteItems.set(pos, note);
            noteAdapter.notifyItemChanged(pos); // notify the changed item
          } else if( twoPane ) {
            // The two-pane layout replaces the second pane with a browser fragment for the preview
            // file and its folder id.
            BrowserFragment frag = new BrowserFragment();
            Bundle args = new Bundle();
            args.putSerializable("sf_load_file", note.previewFile);
            args.putString("file_dir_id", note.folderId);
            frag.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.twopane_container, frag);
            transaction.commit();
          } else {
            // The single-pane layout opens the browse/edit activity with editor type 7 for the
            // preview file.
            Intent intent = new Intent(activity, BrowseOrEditActivity.class);
            intent.putExtra("sf_load_file", note.previewFile);
            intent.putExtra("editor_type", 7);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            activity.startActivity(intent);
          }
          break;
        case R.id.note_label:
          // The label dialog is keyed by the note's base name, and dismissing it refreshes the
          // list so label changes show.
          LabelSettingFragment f = new LabelSettingFragment();
          f.dismissListener = new LabelSettingFragment.DismissListener() {
            @Override
            public final void onDismissed() {
              noteAdapter.refresh();
            }
          };
          Bundle bundle = new Bundle();
          bundle.putString("binName", note.baseName);
          f.setArguments(bundle);
          f.show(activity.getSupportFragmentManager(), "setting");
          break;
        case R.id.note_info:
          String fileName = note.fileName;
          // The modify time is the part of the file name after the first "-": "A-B" gives "B".
          // With no "-", indexOf returns −1 and the whole name is used. The whole file name is
          // passed as the creation time.
          final String modifyTime = fileName.substring(fileName.indexOf("-") + 1);
          File resolvedFile = resolveContentFile(note.previewFile);
          StringBuilder message = new StringBuilder().append(getString(R.string.create_time)).append(":").append(CommonUtils.formatDateTime(fileName)).append("\n").append(getString(R.string.modify_time)).append(":").append(CommonUtils.formatDateTime(modifyTime)).append("\n").append(getString(R.string.file_location)).append(":").append(resolvedFile.toString()).append("\n").append(getString(R.string.file_size)).append(":");

          long size = resolvedFile.length();
          String formatSize = null;

          // Sizes use 1024-based units. MB and KB values above 100 drop the decimal. For example,
          // 5,242,880 bytes gives "5.0 MB", 157,286,400 gives "150 MB", and 512 gives "512 B".
          if( size >= 1024 * 1024 * 1024 ) {
            formatSize = String.format("%.1f GB", size / (1024f * 1024f * 1024f));
          } else if( size >= 1024 * 1024 ) {
            float s = size / (1024f * 1024f);
            formatSize = String.format(s > 100 ? "%.0f MB" : "%.1f MB", s);
          } else if( size >= 1024 ) {
            float s = size / 1024f;
            formatSize = String.format(s > 100 ? "%.0f KB" : "%.1f KB", s);
          } else {
            formatSize = String.format("%d B", size);
          }

          message.append(formatSize).append("\n");

          AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.note_detail);
          builder.setMessage(message.toString());
          builder.setCancelable(false).setNegativeButton(
            R.string.i_know, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }).create().show();

          break;

        case R.id.export_btn:
          // A finished or absent task is replaced by a fresh, pending one with its own progress
          // dialog. Cancelling that dialog cancels the current task.
          if( loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED ) {
            final ProgressFragment progressFragment = ProgressFragment.newInstance(getString(R.string.load_file),
                                                                                   getString(R.string.loading));
            progressFragment.cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                loadTask.cancel(true);
                CommonUtils.dismissIfShowing(progressFragment);
              }
            };

            loadTask = new HandwriteLoadTask(MainActivity.this, progressFragment, new TaskCallback() {
              @Override
              public final void onStart() { }

              @Override
              public final void onResult(Object arg) {
                // Only the first result is exported. The second element of its Pair is paged to
                // the screen width, with page height equal to the screen height minus the control
                // panel height. An empty result shows nothing.
                List items = (List)arg;
                if( items.size() > 0 ) {
                  DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                  int lineWidth = metrics.widthPixels;
                  int pageHeight = metrics.heightPixels - activity.getResources().getDimensionPixelSize(
                    R.dimen.control_panel_height);

                  Pair item = (Pair)items.get(0);
                  PagedItemList pagedItemList = new PagedItemList();
                  pagedItemList.setItems((List)item.second);
                  pagedItemList.lineWidth = lineWidth;
                  pagedItemList.pageHeight = pageHeight;
                  pagedItemList.refresh();
                  ExportDialog exportDialog = new ExportDialog();
                  exportDialog.showExportDialog(activity, pagedItemList, note.previewFile);
                }
              }

              @Override
              public final void onCancel() { }
            });
          }

          // A running task is not restarted, only announced with a toast. A new task is pending
          // and starts here on the single preview file.
          if( loadTask.getStatus() == AsyncTask.Status.RUNNING ) {
            Toast.makeText(activity, R.string.loading, Toast.LENGTH_SHORT).show();
          } else if( loadTask.getStatus() == AsyncTask.Status.PENDING ) {
            if( HardwareUtils.isSupported() ) {
              loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{note.previewFile});
            } else {
              loadTask.execute(new File[]{note.previewFile});
            }
          }
          break;
        // Deletion happens only after confirmation, and the list is refreshed afterwards.
        case R.id.del_btn: {
          new AlertDialog.Builder(activity).setTitle(R.string.delete).setMessage(R.string.delete_warnning_msg).setNegativeButton(
            R.string.cancel, new DialogInterface.OnClickListener() {
              public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public final void onClick(DialogInterface dialog, int which) {
                deleteNote(note);
                dialog.dismiss();
                noteAdapter.refresh();
              }
            }).create().show();

          break;
        }
      }
    }
  };

  SwipeMenuRecyclerView noteRecyclerView;
  SwipeRefreshLayout swipeRefreshLayout;

  /**
   * Explains why write storage is needed. Grant requests it with code 8 if it is still missing.
   * Cancel shows this dialog again, so it returns until grant is chosen.
   */
  private void requestStoragePermission() {
    new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(R.string.write_storage_permission).setPositiveButton(
      R.string.grant, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          int storagePermission = android.support.v4.content.ContextCompat.checkSelfPermission(
            MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
          if( storagePermission != PackageManager.PERMISSION_GRANTED ) {
            android.support.v4.app.ActivityCompat.requestPermissions(MainActivity.this,
                                       new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
          }
          dialog.dismiss();
        }
      }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          requestStoragePermission();
          dialog.dismiss();
        }
      }).show();
  }

  /**
   * Back first closes an open drawer. Otherwise exit takes two presses: with a press at 0 ms
   * showing the toast, a press at 1500 ms finishes, while one at 2500 ms shows the toast again and
   * resets the time.
   */
  @Override
  public void onBackPressed() {
    DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
    if( drawer.isDrawerOpen(GravityCompat.START) ) {
      drawer.closeDrawer(GravityCompat.START);
      return;
    }

    if( System.currentTimeMillis() - lastBackPressTime > 2000 ) {
      Toast.makeText(getApplicationContext(), R.string.press_back_again_exit, Toast.LENGTH_SHORT).show();
      lastBackPressTime = System.currentTimeMillis();
    } else {
      MobclickAgent.onKillProcess(this);
      finish();
    }
  }

  /**
   * Settings and exit each log an analytics event; exit also tells MobclickAgent the process is
   * ending before finishing. The second switch closes the drawer after settings or about; about
   * does nothing else here.
   */
  public void onBtnClick(View view) {
    switch( view.getId() ) {
      case R.id.action_settings: {
        MobclickAgent.onEvent(this, "action_setting");
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
      }
      break;
      case R.id.action_exit: {
        MobclickAgent.onEvent(this, "action_exit");
        MobclickAgent.onKillProcess(this);
        finish();
        break;
      }
      default:
        break;
    }

    switch( view.getId() ) {
      case R.id.action_settings:
      case R.id.action_about: {
        DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        break;
      }
      default:
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    activity = this;

    setContentView(R.layout.activity_main);

    SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
    // Without the first-open key, the notice is only marked as shown. With that key but no notice
    // marker, the marker is written and the notice dialog appears once, offering to open settings.
    if( !preferences.contains("first_open_201608041244") ) {
      // first launched app
      preferences.edit().putString("show_changed_notice", "has showed").apply();
    } else {
      if( !preferences.contains("show_changed_notice") ) {
        preferences.edit().putString("show_changed_notice", "has showed").apply();
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            new AlertDialog.Builder(MainActivity.this).setTitle(MainActivity.this.getString(R.string.info)).setMessage(
              R.string.changed_info).setNegativeButton(R.string.open_setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                  MainActivity.this.startActivity(
                    new Intent(MainActivity.this, SettingActivity.class));
                }
              }).setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              }).create().show();
          }
        });
      }
    }

    // Without permission, initViews is deferred to onRequestPermissionsResult. A rationale dialog
    // is shown first when the system asks for one.
    boolean granted = true;
    int storagePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                                                              android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if( storagePermission != PackageManager.PERMISSION_GRANTED ) {
      granted = false;
      // 是否需要给用户一些提示
      if( android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
        requestStoragePermission();
      } else {
        android.support.v4.app.ActivityCompat.requestPermissions(this,
                                                 new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
      }
    }

    if( granted ) {
      initViews();
    }

    // Restores the selected local folder after recreation. The reload is skipped when the views
    // were not built because permission is missing.
    if( savedInstanceState != null ) {
      currentDirName = savedInstanceState.getString("cKey");
      currentDirId = savedInstanceState.getString("_id");
      setTitle(currentDirName);
      if( noteAdapter != null ) {
        noteAdapter.reload(new HashMap<String, String>(1) { {
            put(NoteListAdapter.SortField.dir.name(), currentDirId);
          }
        }, AppDirs.getPreviewCacheDir(MainActivity.this));
      }
    }

    // Xiaomi market SDK
    com.xiaomi.market.sdk.XiaomiUpdateAgent.setCheckUpdateOnlyWifi(true);
    com.xiaomi.market.sdk.XiaomiUpdateAgent.update(this);

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  /**
   * Stops every observer so none keeps sending refresh messages after the activity is gone.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    for( Map.Entry<String, FileObserver> item : fileObservers.entrySet() ) {
      item.getValue().stopWatching();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    // Analytics session tracking is paired with onResume.
    super.onPause();
    MobclickAgent.onPause(this);
  }

  /**
   * The action mode puts the list and adapter into selection mode. onPrepare clears all selections
   * on entry, and onDestroy returns to normal clicks.
   */
  private android.support.v7.view.ActionMode.Callback actionModeCallback = new android.support.v7.view.ActionMode.Callback() {
    @Override
    public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
      noteRecyclerView.setActionMode(false);
      noteAdapter.selectionMode = false;
      noteAdapter.notifyDataSetChanged(); // notify data set changed
      mode.finish();
    }

    @Override
    public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
      mode.getMenuInflater().inflate(R.menu.menu_folder_edit, menu);
      mode.setTitle(R.string.action_files);
      return true;
    }

    @Override
    public boolean onActionItemClicked(final android.support.v7.view.ActionMode mode, MenuItem item) {
      switch( item.getItemId() ) {
        // Folder names and ids are parallel arrays, with the default folder prepended using a null
        // id. Picking an index moves all selected notes. On failure the action mode stays open; on
        // success the list refreshes and the mode ends.
        case R.id.moveFile:
          final List<NoteListAdapter.NoteItem> selectedItems = noteAdapter.getSelectedItems();
          List<Map<String, String>> folders = CacheQueries.queryFolders();

          // add default folder
          folders.add(0, new HashMap<String, String>(1){{
            put("_id", null);
            put("cKey", MainActivity.this.getString(R.string.default_dir));
          }});

          String folderNames[] = new String[folders.size()];
          final String folderIds[] = new String[folders.size()];
          for( int i = 0; i < folderNames.length; i++ ) {
            folderNames[i] = folders.get(i).get("cKey");
            folderIds[i] = folders.get(i).get("_id");
          }
          AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).setTitle(
            R.string.action_move_files);
          builder.setItems(folderNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  if( which >= 0 ) {
                    if( !CacheQueries.setFilesFolder(selectedItems, folderIds[which]) ) {
                      Toast.makeText(MainActivity.this, R.string.action_failed, Toast.LENGTH_SHORT)
                        .show();
                    } else {
                      noteAdapter.refresh();
                      noteRecyclerView.setActionMode(false);
                      noteAdapter.selectionMode = false;
                      mode.finish();
                    }
                  }
                  dialog.dismiss();
                }
              });
          builder.create().show();
          break;
        case R.id.delFile:
          // The selection is captured before the dialog opens, and the notes are deleted only if
          // it is confirmed.
          final List<NoteListAdapter.NoteItem> selected = noteAdapter.getSelectedItems();
          AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.delete).setMessage(
            R.string.delete_warnning_msg).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                deleteNotes(selected);
                dialog.dismiss();
                noteAdapter.refresh();
                noteRecyclerView.setActionMode(false);
                noteAdapter.selectionMode = false;
                mode.finish();
              }
            });
          dlg.create().show();
          break;
        case R.id.selectAllFile:
          NoteListAdapter adapter = noteAdapter;
          int size = adapter.noteItems.size();
          // Toggles one shared flag and applies it to every item, so a first press selects all and
          // a second deselects all, whatever was selected before.
          adapter.allSelected = !adapter.allSelected;
          for( int i = 0; i < size; i++ ) {
            NoteListAdapter.NoteItem note = adapter.noteItems.get(i);
            note.selected = adapter.allSelected;
            adapter.noteItems.set(i, note);
          }
          noteAdapter.notifyDataSetChanged(); // notify data set changed
          break;
        default:
          break;
      }
      return true;
    }

    @Override
    public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
      noteRecyclerView.setActionMode(true);

      NoteListAdapter adapter = noteAdapter;
      adapter.selectionMode = true;
      int size = adapter.noteItems.size();

      for( int i = 0; i < size; i++ ) {
        NoteListAdapter.NoteItem note = adapter.noteItems.get(i);
        note.selected = false;
        adapter.noteItems.set(i, note);
      }
      noteAdapter.notifyDataSetChanged(); // notify data set changed
      return true;
    }
  };

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Request code 8 is used by both permission requests. Only the first result is read because
    // exactly one permission is asked for.
    if( requestCode == 8 ) {
      if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
        initViews();
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    MobclickAgent.onResume(this);
    // Refreshes the list on return, so notes changed in another screen appear without waiting for
    // a file event.
    handler.sendEmptyMessage(9999);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Read back in onCreate to restore the title and folder filter.
    outState.putString("_id", currentDirId);
    outState.putString("cKey", currentDirName);
  }
}
