/*
 * Creates and seeds the SQLite cache database kept as aw.db in the app directory. SQLiteOpenHelper
 * calls onCreate only when the database has no schema yet, and it builds three tables: folders,
 * labels, and a mapper row per file that links the file to a folder and a label. When
 * label_mapper.txt exists, the labels come from label.txt and the file-to-label links from the
 * mapper file. Otherwise up to four default labels come from string resources, with fixed colours.
 * Default folders from resources are added in both cases, and every statement is queued first and
 * then run in order.
 */
package org.peltevia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.peltevia.AppDirs;
import org.peltevia.R;

public final class CacheDbHelper extends SQLiteOpenHelper {

    private final Context context;

    /**
     * Giving SQLiteOpenHelper a full path as the name puts the file in the app directory. The
     * version passed with it is 1, so onUpgrade is not reached while that number stays the same.
     */
    private static File dbFile = new File(AppDirs.getAppDir(), "aw.db");

    public CacheDbHelper(Context context) {
        super(context, dbFile.getPath(), null, 1);
        this.context = context;
    }

    // escapes single quotes so a value can sit inside a '%s' SQL literal
    private static String quote(Object value) {
        // Example: O'Neil becomes O''Neil, which SQL reads back as O'Neil. A null argument becomes
        // the text null.
        return String.valueOf(value).replace("'", "''");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        List<String> queries = new ArrayList<String>();

        // No table declares a key or constraint, so rows with a repeated _id or file_name are
        // accepted.
        queries.add(
                "CREATE TABLE [table_folder] (" +
                        "[_id] CHAR(36), " +
                        "[name] VARCHAR" +
                        ");");

        queries.add(
                "CREATE TABLE [table_label] (" +
                        "[_id] CHAR(36), " +
                        "[name] VARCHAR, " +
                        "[color] VARCHAR" +
                        ");");

        queries.add(
                "CREATE TABLE [table_folder_file_mapper] (" +
                        "[_id] CHAR(36), " +
                        "[file_name] VARCHAR, " +
                        "[folder_id] CHAR(36), " +
                        "[label_id] CHAR(36), " +
                        "[uuid_1] CHAR(36), " +
                        "[uuid_2] CHAR(36), " +
                        "[uuid_3] CHAR(36), " +
                        "[uuid_4] CHAR(36), " +
                        "[uuid_5] CHAR(36)" +
                        ");");

        // Labels and mappers are imported only together. Without the mapper file, label.txt is not
        // read at all.
        if (LabelMapperFileReader.hasMapperFile()) {
            final ArrayMap<String, Pair<String, String>> labels = LabelFileReader.readLabels();
            final ArrayMap<String, String> mappers = LabelMapperFileReader.readLabelMapper();

            // Each label keeps the UUID given in label.txt, so a mapper row that names that UUID
            // links to it.
            for (int i = 0, len = labels.size();i < len;i++) {
                queries.add(
                        String.format("insert into table_label(_id, name, color) values('%s', '%s', '%s');",
                                quote(labels.keyAt(i)), quote(labels.valueAt(i).first), quote(labels.valueAt(i).second)));
            }
            for (int i = 0, len = mappers.size();i < len;i++) {
                // Every mapper row gets a fresh UUID of its own, apart from the label id it points
                // to. folder_id is the unquoted SQL null: the file sits in no folder.
                queries.add(
                        String.format("insert into table_folder_file_mapper(_id, file_name, folder_id, label_id) values('%s', '%s', %s, '%s');",
                                UUID.randomUUID(), quote(mappers.keyAt(i)), null, quote(mappers.valueAt(i))));
            }
        } else {
            // The four colours pair with the resource names by index. min() keeps i inside both
            // arrays: six names give four labels, and three names give three.
            String[] colours = new String[]{
                    "#ffff8800", "#ff99cc00", "#ff00ddff", "#ffcc0000"
            };
            String[] names = context.getResources().getStringArray(R.array.lables);
            final int len = Math.min(names.length, 4);
            for (int i = 0;i < len;i++) {
                queries.add(
                        String.format("insert into table_label(_id, name, color) values('%s', '%s', '%s');",
                                UUID.randomUUID(), quote(names[i]), colours[i]));
            }
        }

        // Folders are seeded in both branches, each with a new UUID.
        for (String name : context.getResources().getStringArray(R.array.floders)) {
            queries.add(
                    String.format("insert into table_folder(_id, name) values('%s', '%s');",
                            UUID.randomUUID(), quote(name)));
        }

        // The CREATE TABLE statements were queued first, so they run before any insert.
        for (String query : queries) {
            db.execSQL(query);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private static class LabelMapperFileReader {

        private static final File mapperFile = new File(AppDirs.getAppDir(), "label_mapper.txt");
        private static final String tag = LabelMapperFileReader.class.getSimpleName();

        public static boolean hasMapperFile() {
            // Both checks must pass, so a directory with this name counts as absent.
            return mapperFile.isFile() && mapperFile.exists();
        }

        // read label_mapper.txt, format: 文件名,标签UUID
        public static ArrayMap<String, String> readLabelMapper() {
            // Lines are walked from last to first and put() overwrites, so when a file name
            // appears twice the earliest line wins: "a,L1" followed by "a,L2" yields a→L1.
            // Splitting with limit 2 keeps everything after the first comma as the label id. A
            // line with no comma throws on keyValues[1], and the catch skips it.
            List<String> lines = null;
            final ArrayMap<String, String> argumentsMap = new ArrayMap<String, String>();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(mapperFile);
                lines = IOUtils.readLines(fis, "UTF-8");
            } catch (IOException e) {
                // A missing or unreadable file yields an empty map, so no mapper rows are
                // inserted.
                Log.d(tag, "label_mapper.txt not found, ignore it!");
            } finally {
                IOUtils.closeQuietly(fis);
            }

            if (lines != null && lines.size() > 0) {
                for (int i = lines.size() - 1;i >= 0; i--) {
                    try {
                        final String line = lines.get(i);
                        final String[] keyValues = line.split(",", 2);
                        final String key = keyValues[0].trim();
                        final String value = keyValues[1].trim();
                        argumentsMap.put(key, value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return argumentsMap;
        }

    }

    private static final class LabelFileReader {

        private static final File labelFile = new File(AppDirs.getAppDir(), "label.txt");

        // read label.txt, format: 标签UUID,标签名,标签颜色
        public static ArrayMap<String, Pair<String, String>> readLabels() {
            // Works like readLabelMapper: for a repeated UUID the earliest line wins, and limit 3
            // lets the colour keep any further commas. Lines with fewer than three fields throw
            // and are skipped. An unreadable file yields no labels.
            List<String> lines = null;
            final ArrayMap<String, Pair<String, String>> labels = new ArrayMap<String, Pair<String, String>>();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(labelFile);
                lines = IOUtils.readLines(fis, "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(fis);
            }

            if (lines != null && lines.size() > 0) {
                for (int i = lines.size() - 1;i >= 0; i--) {
                    try {
                        final String line = lines.get(i);
                        final String[] keyValues = line.split(",", 3);
                        final String key = keyValues[0].trim();
                        final String labelName = keyValues[1].trim();
                        final String labelColour = keyValues[2].trim();
                        labels.put(key, Pair.create(labelName, labelColour));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return labels;
        }
    }
}
