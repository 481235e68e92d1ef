/*
 * Fixes the app's folders under the external storage root at class load and hands them out through
 * getters that create a missing directory before returning it. resolve and buildPath both join
 * names segment by segment into a File, and the preview cache lives separately under the context's
 * internal cache directory.
 */
package org.peltevia;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class AppDirs {
    /* 存储根目录 */
    private static final String externalPath = Environment.getExternalStorageDirectory().getPath();

    /* 基目录 */
    private static File
            appDir = buildPath(externalPath, "AnotherWriter"),   // 主工作目录
            dataDir = buildPath(externalPath, "AnotherWriter", "data"),        // 直接书写的笔记文件存放位置
            exportDir = buildPath(externalPath, "AnotherWriter", "export"),     // 导出的笔记文件存放位置
            emailDir = buildPath(externalPath, "AnotherWriter", "email"),      // 邮箱文件目录
            logDir = buildPath(externalPath, "AnotherWriter", "log");          // 日志目录

    // 验证程序的主目录是否存在,若不存在则新建
    public static File getAppDir() {
        // The isDirectory check keeps mkdirs from running on each call; mkdirs also creates any
        // missing parent folders.
        if(!appDir.isDirectory()) {
            appDir.mkdirs();
        }
        return appDir;
    }

    // 预览缓存目录
    public static File getPreviewCacheDir(Context context) {
        File f = new File(context.getCacheDir(), "preview");
        if(!f.isDirectory()) {
            // mkdir creates only the last level, relying on the context's cache directory already
            // being there.
            f.mkdir();
        }
        return f;
    }

    // 根据多个目录名,得到其叠加后的有效路径
    public static File resolve(File first, String... more) {
        // Each name becomes a child of the previous result, so resolve(emailDir, "a", "b.jpg")
        // gives emailDir/a/b.jpg; with no names it returns first itself.
        File f = first;
        for(String s: more) {
            f = new File(f, s);
        }

        return f;
    }

    /**
     * 利用多个相对路径，生成File
     */
    private static File buildPath(String... relatedPaths){
        // The first name becomes the root and the rest are appended as children; called with no
        // names it returns null.
        File desFile = null;
        for(String path:relatedPaths){
            if(desFile == null){
                desFile = new File(path);
            }else{
                desFile = new File(desFile, path);
            }
        }

        return desFile;
    }

    /**
     * Same create-on-demand pattern as getAppDir, here for the data, export and email folders.
     */
    public static File getDataDir() {
        if(!dataDir.isDirectory()) {
            dataDir.mkdirs();
        }
        return dataDir;
    }

    public static File getExportDir() {
        if(!exportDir.isDirectory()) {
            exportDir.mkdirs();
        }
        return exportDir;
    }

    public static File getEmailDir() {
        if(!emailDir.isDirectory()) {
            emailDir.mkdirs();
        }
        return emailDir;
    }
}
