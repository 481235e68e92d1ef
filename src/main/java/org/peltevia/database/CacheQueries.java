/*
 * Static read and write access to the cache database built by CacheDbHelper, shared through one
 * lazily created helper. Writers find file rows by file_name: they update a matching mapper row,
 * or insert one with a new UUID when none matched. Readers run a query, walk the cursor and return
 * plain maps. A failed read prints the error and returns whatever was collected so far.
 * queryFolders and replaceFolders both use the keys _id and cKey for folder maps, so the output of
 * one can be passed to the other.
 */
package org.peltevia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.peltevia.AnotherWriter;
import org.peltevia.adapter.NoteListAdapter.NoteItem;

public final class CacheQueries {

    /**
     * Built on the first call with the application context and reused afterwards; every method
     * here goes through it.
     */
    private static CacheDbHelper dbHelper;
    public static CacheDbHelper getDbHelper() {
        if (null == dbHelper) {
            dbHelper = new CacheDbHelper(AnotherWriter.appContext);
        }
        return dbHelper;
    }

    /**
     * column names a mapper column, and value goes into it for each row whose file_name matches.
     * Returns true when at least one row was updated or the insert succeeded; insert returns -1 on
     * failure. rowId starts at 1, so a successful update alone counts as success.
     */
    public static boolean setFileColumn(String fileName, String column, String value) {
        SQLiteDatabase writableDatabase = getDbHelper().getReadableDatabase();

        ContentValues values = new ContentValues();
        values.put(column, value);
        int updateRows = writableDatabase.update("table_folder_file_mapper", values, " file_name = ? ", new String[] {
                fileName
        });
        long rowId = 1;
        if (updateRows < 1) {
            // should be create a mapper
            values.put("_id", UUID.randomUUID().toString());
            // The inserted row carries the requested column plus a new _id and the file_name; its
            // other columns stay null.
            values.put("file_name", fileName);
            rowId = writableDatabase.insert("table_folder_file_mapper", null, values);
        }
        return rowId != -1;
    }

    /**
     * Deletes all old folders and inserts the given ones inside one transaction. If an insert
     * returns -1, the loop stops and setTransactionSuccessful is skipped, so endTransaction also
     * rolls back the delete and the old folders remain. An empty list leaves rowId at 0, so the
     * delete commits and the method returns true with no folders left.
     */
    public static boolean replaceFolders(List<Map<String, String>> folders) {
        SQLiteDatabase writableDatabase = getDbHelper().getWritableDatabase();
        writableDatabase.beginTransaction();

        try {
            long rowId = 0;
            writableDatabase.delete("table_folder", null, null);
            for (Map<String, String> folder : folders) {
                final ContentValues contentValues = new ContentValues();
                contentValues.put("_id", folder.get("_id"));
                contentValues.put("name", folder.get("cKey"));
                rowId = writableDatabase.insert("table_folder", null, contentValues);
                if (rowId == -1) {
                    break;
                }
            }
            if (rowId != -1) {
                writableDatabase.setTransactionSuccessful();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every path and commits only if setTransactionSuccessful was reached.
            // Otherwise it rolls back.
            writableDatabase.endTransaction();
        }
    }

    /**
     * Moves each file into folderId, updating the file's mapper row or creating one. A null
     * folderId stores null in folder_id. The changes commit together, or not at all if an insert
     * fails or an exception is thrown. An empty list returns true.
     */
    public static boolean setFilesFolder(List<NoteItem> files, String folderId) {
        SQLiteDatabase writableDatabase = getDbHelper().getWritableDatabase();
        writableDatabase.beginTransaction();

        try {
            long rowId = 0;
            for (NoteItem file : files) {
                final ContentValues contentValues = new ContentValues();
                contentValues.put("folder_id", folderId);
                int updateRows = writableDatabase.update("table_folder_file_mapper", contentValues, " file_name = ? ", new String[] {
                        file.baseName
                });
                if (updateRows <= 0) {
                    contentValues.put("_id", UUID.randomUUID().toString());
                    contentValues.put("file_name", file.baseName);
                    rowId = writableDatabase.insert("table_folder_file_mapper", null, contentValues);
                }
                if (rowId == -1) {
                    break;
                }
            }
            if (rowId != -1) {
                writableDatabase.setTransactionSuccessful();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Returns only rows that have a name and a colour of the form #RRGGBB (7 characters) or
     * #AARRGGBB (9 characters). For example, #ffff8800 passes, while ff8800 and #fff are dropped.
     * The result is keyed by label _id, with the name first and the colour second.
     */
    public static ArrayMap<String, Pair<String, String>> queryLabels() {
        SQLiteDatabase readableDatabase = getDbHelper().getReadableDatabase();

        final ArrayMap<String, Pair<String, String>> labels = new ArrayMap<String, Pair<String, String>>();
        Cursor cursor = readableDatabase.rawQuery("select * from table_label", null);
        if(cursor != null) {
            try{
                // Checking getCount() > 0 before moveToFirst handles an empty table, leaving the
                // map empty.
                if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        final String _id = cursor.getString(cursor.getColumnIndex("_id"));
                        final String name = cursor.getString(cursor.getColumnIndex("name"));
                        final String color = cursor.getString(cursor.getColumnIndex("color"));
                        final boolean isValid = name != null &&
                                (color != null && color.startsWith("#") && (color.length() == 7 || color.length() == 9));
                        if (isValid) {
                            labels.put(_id, Pair.create(name, color));
                        }
                    } while(cursor.moveToNext());
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                cursor.close();
            }
        }

        return labels;
    }

    /**
     * Maps each file name to its label id, which is null for a file with no label. When two rows
     * share a file_name, the later row in cursor order wins.
     */
    public static Map<String, String> queryFileLabels() {
        SQLiteDatabase readableDatabase = getDbHelper().getReadableDatabase();

        final Map<String, String> labels = new HashMap<String, String>();
        Cursor cursor = readableDatabase.rawQuery("select _id, file_name, folder_id, label_id from table_folder_file_mapper", null);
        if(cursor != null) {
            try{
                if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        final String _id = cursor.getString(cursor.getColumnIndex("_id"));
                        final String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
                        final String labelId = cursor.getString(cursor.getColumnIndex("label_id"));
                        labels.put(fileName, labelId);
                    } while(cursor.moveToNext());
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                cursor.close();
            }
        }

        return labels;
    }

    /**
     * Returns the folders in the table's scan order, each as a map with _id and cKey.
     */
    public static List<Map<String, String>> queryFolders() {
        SQLiteDatabase readableDatabase = getDbHelper().getReadableDatabase();

        final List<Map<String, String>> folders = new ArrayList<Map<String, String>>();
        Cursor cursor = readableDatabase.rawQuery("select * from table_folder", null);
        if(cursor != null) {
            try{
                if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        final String _id = cursor.getString(cursor.getColumnIndex("_id"));
                        final String name = cursor.getString(cursor.getColumnIndex("name"));
                        final Map<String, String> map = new HashMap<String, String>() {{
                            put("_id", _id);
                            put("cKey", name);
                        }};
                        folders.add(map);
                    } while(cursor.moveToNext());
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                cursor.close();
            }
        }

        return folders;
    }

    /**
     * The left joins keep every mapper row even when no label or folder matches; in that case
     * label_name, label_color and folder_name are null. Each file's map holds every mapper column
     * plus those three. The result is keyed by file_name, so a later row with the same name
     * replaces an earlier one.
     */
    public static Map<String, Map<String, String>> queryFileDetails() {
        SQLiteDatabase readableDatabase = getDbHelper().getReadableDatabase();

        final Map<String, Map<String, String>> details = new HashMap<String, Map<String, String>>();
        Cursor cursor = readableDatabase.rawQuery("select a.*, " +
                "b.name as label_name, b.color as label_color, " +
                "c.name as folder_name from table_folder_file_mapper a " +
                "left join table_label b on a.label_id = b._id " +
                "left join table_folder c on a.folder_id = c._id", null);
        if(cursor != null) {
            try{
                if(cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        final Map<String, String> map = new HashMap<String, String>();
                        // getString is used for every column, so all values come back as text or
                        // null.
                        for (String name : cursor.getColumnNames()) {
                            map.put(name, cursor.getString(cursor.getColumnIndex(name)));
                        }
                        details.put(map.get("file_name"), map);
                    } while(cursor.moveToNext());
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                cursor.close();
            }
        }

        return details;
    }
}
