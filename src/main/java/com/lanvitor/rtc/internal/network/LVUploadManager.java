/*
 * Zips the log files found in the app log directory into a timestamped archive under its "tmp"
 * subdirectory and uploads that archive synchronously through LVFileUploader, to the URL from
 * LVJNIBridge. startUploadLog uses getLogFiles to select files and addSlash to join paths. On a
 * success code it deletes the whole tmp directory. The result pair is (-1, null) for a missing log
 * dir, (-2, null) for no matching files and (-3, null) when tmp can't be created. Otherwise it is
 * the uploader's pair, or null when an exception comes before the upload returns.
 */
package com.lanvitor.rtc.internal.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;
import com.lanvitor.rtc.internal.src.Logging;
import com.lanvitor.rtc.internal.utils.LVFileUtils;
import com.lanvitor.rtc.internal.utils.LVTimeUtils;

import app.rtc.callback.log.util.FileNameComparator;
import app.rtc.callback.log.util.LogFileFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LVUploadManager {
    private static final String TAG = "LVUploadManager";

    public static final int CODE_SUCCESS = 0;

    private static LVUploadManager instance = new LVUploadManager();

    private volatile boolean isUploading = false;
    private static final String DIR_LOG_TEMP = "tmp";

    private LVUploadManager() {
    }

    public static LVUploadManager getInstance() {
        return instance;
    }

    /**
     * Returns null, not an empty array, both when the directory is missing and when no name passes
     * the filter. Names are sorted with FileNameComparator before being turned into Files, so that
     * comparator fixes the order of the zip entries.
     */
    public static File[] getLogFiles(String sPath, FilenameFilter filter) {
        File dir = new File(sPath);
        if (dir.exists()) {
            String[] fileStrArray = dir.list(filter);
            if (fileStrArray == null || fileStrArray.length == 0) {
                // 如果目录下没有满足条件的文件，fileStrArray长度为0
                return null;
            }
            Arrays.sort(fileStrArray, FileNameComparator.INSTANCE);
            File[] fileArray = new File[fileStrArray.length];
            for (int i = 0; i < fileArray.length; i++) {
                fileArray[i] = new File(LVUploadManager.addSlash(sPath) + fileStrArray[i]);
            }
            return fileArray;
        }
        return null;
    }

    /**
     * "/data/logs" becomes "/data/logs/" and "/data/logs/" is returned unchanged. A null or empty
     * path becomes the separator alone.
     */
    public static String addSlash(String path) {
        if (TextUtils.isEmpty(path)) {
            return File.separator;
        }
        if (path.charAt(path.length() - 1) != File.separatorChar) {
            return path + File.separatorChar;
        } else {
            return path;
        }
    }

    /**
     * Runs the zipping and the upload on the calling thread and returns only after the uploader
     * returns.
     */
    public Pair<Integer, String> startUploadLog(Context context, Map<String, String> parameter) {
        Logging.d(TAG, "startUploadLog: method called.");
        File logDir = LVFileUtils.getLogFileDir(context);
        if (logDir == null || !logDir.exists()) {
            Logging.e(TAG, "startUploadLog: log dir does not exist.");
            return new Pair<>(-1, null);
        }

        Pair<Integer, String> uploadResult = null;

        File[] fileArray = getLogFiles(logDir.getPath(), LogFileFilter.INSTANCE);
        if (fileArray == null || fileArray.length == 0) {
            Logging.e(TAG, "startUploadLog: log file does not exist.");
            return new Pair<>(-2, null);
        }

        try {
            String zipFileName = "linkv_" + LVTimeUtils.getDayTime() + "_" + LVTimeUtils.getTime() + ".zip";

            File logTmpDir = new File(addSlash(logDir.getPath()) + DIR_LOG_TEMP);
            if (!logTmpDir.exists()) {
                if (!logTmpDir.mkdirs()) {
                    Logging.e(TAG, "startUploadLog: create dir failed, dir: " + logTmpDir.getAbsolutePath());
                    return new Pair<>(-3, null);
                }
            }

            File outZipFile = new File(addSlash(logTmpDir.getAbsolutePath()) + zipFileName);
            if (!outZipFile.exists()) {
                outZipFile.createNewFile();
            }
            // One 1 MiB buffer is reused for every file in the archive.
            byte[] buffer = new byte[1024 * 1024];
            ZipEntry zipEntry;
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(outZipFile))) {

                for (File file : fileArray) {
                    // Entries use the bare file name, so the archive is flat. Names can't clash
                    // because all files come from one directory.
                    zipEntry = new ZipEntry(file.getName());
                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                        // The entry is opened only after the input stream opens. A file that can't
                        // be read throws to the outer catch before any entry is started.
                        zipOutputStream.putNextEntry(zipEntry);
                        int len;
                        while ((len = fileInputStream.read(buffer)) != -1) {
                            zipOutputStream.write(buffer, 0, len);
                        }
                    }
                    zipOutputStream.closeEntry();
                }

                // finish writes the archive's central directory. The enclosing try-with-resources
                // then closes the file stream.
                zipOutputStream.finish();
            }
            Logging.d(TAG, "startUploadLog: create zip file success, path: " + outZipFile.getAbsolutePath());
            uploadResult = LVFileUploader.upload(LVJNIBridge.getLogUploadUrl(), "", outZipFile, parameter);
            Logging.d(TAG, "startUploadLog: upload zip file result: " + uploadResult);
            // Only a success code triggers cleanup, which deletes every file in tmp and then the
            // directory. After a failed upload the archive stays there until a later success
            // removes it.
            if (uploadResult.first == CODE_SUCCESS) {
                for (File file : logTmpDir.listFiles()) {
                    file.delete();
                }
                logTmpDir.delete();
            }
        } catch (Exception e) {
            // Any I/O or upload exception ends here and is logged. The method then returns
            // whatever uploadResult held, which is null if the failure came before the upload
            // returned.
            Logging.e(TAG, "startUploadLog: ", e);
        }

        return uploadResult;
    }

}
