/*
 * Deletes recursively, children first, because a directory must be empty before it can be deleted.
 */
package com.talleno.sdk.utils;

import java.io.File;

public class FileUtil {

    /**
     * 删除文件或目录（含其内容）
     */
    public static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // The result reflects only this file. A failed child delete leaves the directory
        // non-empty, so this returns false.
        return file.delete();
    }
}
