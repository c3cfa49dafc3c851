/*
 * Keeps a local preload directory of files in step with the copy served next to the entry URL,
 * using manifests that give each file's directory, hash and size. checkUpdate downloads the four
 * remote manifests into a private temp directory, merges them, compares the result with the local
 * manifests and caches what to download, what to delete and the total byte count. startUpdate then
 * downloads the cached groups one directory at a time. Only after every byte has arrived does it
 * delete stale files and move the new manifests into the preload root. checkUpdate must therefore
 * run before startUpdate, and the cache* fields and downloadedSize carry state between them.
 */
package com.rallalor.changecloth;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.liulishuo.okdownload.DownloadContext;
import com.liulishuo.okdownload.DownloadContextListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpdateManager {
    private final static String TAG = "UpdateManager";

    /**
     * Index 0 is the main manifest, read first; the others are merged over it. Indices 1 to 3 line
     * up with cacheVersions, which is where the code, res and cfg versions reported by checkUpdate
     * come from.
     */
    private final String[] versionFileList = {"files.txt", "files_code.txt", "files_res.txt", "files_cfg.txt"};

    private final String entryUrl = EntryUrlConfig.getEntryURL();

    /**
     * When the entry URL is in this list, checkUpdate reports an all-default result without any
     * download.
     */
    private final String[] skipUpdateUrlList = EntryUrlConfig.skipUpdateUrlList;

    private final Context context;

    /**
     * Created lazily by getRemoteManifestInputStream. Downloaded manifests wait here until a
     * successful update moves them into the preload root.
     */
    private File updateTempDir;

    /**
     * filePath is fileDir joined directly with the file name, and it is the key in every version
     * map. fileDir is the key for grouping downloads. size is compared with the on-disk file
     * length and summed into the progress counters.
     */
    private static class FileVersion
    {
        public String hash;
        public int size;
        public String fileDir;
        public String filePath;
    }

    /**
     * Results of the last checkUpdate, read by startUpdate, hasUpdate and doPostUpdateProcess:
     * paths to delete, files to fetch grouped by directory, the main remote manifest version and
     * the total bytes that need updating.
     */
    private final Set<String> cacheDeleteResUrlSet = new HashSet<String>();
    private final Map<String, List<FileVersion>> cacheDownloadResUrlsMap = new HashMap<String, List<FileVersion>>();
    private String cacheRemoteVersion = "";
    private int cacheUpdateSize = 0;
    private boolean cacheReload = false;

    /**
     * Counts files already complete on disk at check time plus each file finished during the
     * update. It stays below cacheUpdateSize whenever any file is still missing.
     */
    private int downloadedSize = 0;
    /**
     * -1 means idle. During an update it holds the index of the group downloading now and counts
     * down to 0.
     */
    private int executingTaskGroupIndex = -1;

    /**
     * Versions of files.txt, files_code.txt, files_res.txt and files_cfg.txt, by the same index as
     * versionFileList. Each is -1 until a remote check fills it.
     */
    private long[] cacheVersions = {-1, -1, -1, -1};

    /**
     * Uses the external app files directory when storage is mounted or not removable, and the
     * internal files directory otherwise. If either call throws, the exception is printed and null
     * is returned.
     */
    public String getPreloadPath() {
        String path = null;
        try
        {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state) || !Environment.isExternalStorageRemovable()) {
                path = this.context.getExternalFilesDir(null).getAbsolutePath();
            } else {
                path = this.context.getFilesDir().getAbsolutePath();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return path;
    }

    public String getEntryUrl() {
        return entryUrl;
    }

    public UpdateManager(Context context) {
        this.context = context;
    }

    public interface CheckUpdateResultCallback {
        void onResult(ErrorCode code, CheckUpdateResult result);
    }

    /**
     * codeVersion is the larger of slots 0 and 1. On a skipped update every field stays at its
     * default of 0 or false.
     */
    public class CheckUpdateResult
    {
        public int updateSize;
        public int downloadedSize;
        public boolean isReload;
        public long codeVersion;
        public long resVersion;
        public long cfgVersion;
    }

    /**
     * Calls the callback exactly once: at once for a skipped entry URL, otherwise after the remote
     * manifest downloads end. On success the cached fields are ready for startUpdate.
     */
    public void checkUpdate(CheckUpdateResultCallback checkUpdateResultCallback) {
        final CheckUpdateResult result = new CheckUpdateResult();

        if (Arrays.asList(this.skipUpdateUrlList).contains(this.entryUrl)) {
            checkUpdateResultCallback.onResult(ErrorCode.None, result);
            return;
        }

        // The reset has to come first because compareFileVersions adds to downloadedSize and fills
        // both caches. Without it, results from an earlier check would pile up.
        this.cacheUpdateSize = 0;
        this.cacheDeleteResUrlSet.clear();
        this.cacheDownloadResUrlsMap.clear();
        this.downloadedSize = 0;
        this.cacheReload = false;

        for (int i = 0; i < this.cacheVersions.length; i++) {
            this.cacheVersions[i] = -1;
        }

        getFileVersions(new GetFileVersionsCallback() {
            @Override
            public void onResult(ErrorCode code, Map<String, FileVersion> localVersions, Map<String, FileVersion> remoteVersions) {
                if (code != ErrorCode.None) {
                    checkUpdateResultCallback.onResult(code, result);
                    return;
                }

                // Example: remote a.png has a new hash and 100 bytes, and b.png (50 bytes) is not
                // in the local manifest but already sits complete on disk. The update size becomes
                // 150, downloadedSize 50, and only a.png is queued.
                cacheUpdateSize = compareFileVersions(localVersions, remoteVersions, cacheDeleteResUrlSet, cacheDownloadResUrlsMap);
                cacheReload = checkIfReload(cacheDownloadResUrlsMap);

                result.downloadedSize = downloadedSize;
                result.updateSize = cacheUpdateSize;
                result.isReload = cacheReload;
                // Example: files.txt at 10 and files_code.txt at 12 give slot 1 = 12, so
                // codeVersion is 12. If files_code.txt were 9, its slot would stay at 10.
                result.codeVersion = cacheVersions[1] > cacheVersions[0] ? cacheVersions[1] : cacheVersions[0];
                result.resVersion = cacheVersions[2];
                result.cfgVersion = cacheVersions[3];
                checkUpdateResultCallback.onResult(ErrorCode.None, result);
            }
        });
    }

    private interface GetFileVersionsCallback {
        void onResult(ErrorCode code, Map<String, FileVersion> localVersions, Map<String, FileVersion> remoteVersions);
    }

    /**
     * Local versions are read synchronously. Remote versions are built inside the download
     * callback from files.txt plus whichever other manifests arrived. A missing remote files.txt
     * closes every other stream and reports FailedGetRemoteManifest.
     */
    private void getFileVersions(final GetFileVersionsCallback callback) {
        final Map<String, FileVersion> localVersions = getLocalFileVersions();
        final Map<String, FileVersion> remoteVersions = new HashMap<String, FileVersion>();

        getRemoteManifestInputStream(new RemoteManifestCallback() {
            @Override
            public void onResult(Map<String, InputStream> streams) {
                InputStream remoteFilesInputStream = streams.get(versionFileList[0]);
                if (remoteFilesInputStream == null) {
                    for (InputStream stream : streams.values()) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    callback.onResult(ErrorCode.FailedGetRemoteManifest, null, null);
                    return;
                }
                // Removing the main manifest keeps the loop below from merging it a second time.
                streams.remove(versionFileList[0]);

                // With -1 as the bar, files.txt is always merged, and every slot starts at its
                // version.
                long manifestVersion = compareLatestFileVersions(-1, remoteVersions, remoteFilesInputStream);
                for (int i = 0; i < cacheVersions.length; i++) {
                    cacheVersions[i] = manifestVersion;
                }

                for (Map.Entry<String, InputStream> entry : streams.entrySet()) {
                    String filePath = entry.getKey();
                    InputStream inputStream = entry.getValue();

                    // A secondary manifest older than files.txt is skipped entirely. One that is
                    // equal or newer merges, replacing entries whose hash differs, but only a
                    // strictly newer one raises its slot. Secondary manifests are taken in HashMap
                    // order, so when two list one path with different hashes, the later one wins.
                    long newManifestVersion = compareLatestFileVersions(manifestVersion, remoteVersions, inputStream);
                    if (newManifestVersion > manifestVersion) {
                        for (int i = 1; i < versionFileList.length; i++) {
                            if (versionFileList[i].equals(filePath)) {
                                cacheVersions[i] = newManifestVersion;
                                break;
                            }
                        }
                    }
                }

                cacheRemoteVersion = String.valueOf(manifestVersion);
                callback.onResult(ErrorCode.None, localVersions, remoteVersions);
            }
        });
    }

    /**
     * Uses the same merge rules as the remote side, but in fixed list order and without recording
     * slot versions. A missing local files.txt yields -1, so every secondary manifest is merged.
     */
    private Map<String, FileVersion> getLocalFileVersions() {
        Map<String, FileVersion> localVersions = new HashMap<String, FileVersion>();
        long manifestVersion = compareLatestFileVersions(-1, localVersions, getLocalManifestInputStream(versionFileList[0]));

        for (int i = 1; i < versionFileList.length; i++) {
            compareLatestFileVersions(manifestVersion, localVersions, getLocalManifestInputStream(versionFileList[i]));
        }
        return localVersions;
    }

    /**
     * Returns the version read from the stream, or -1 for a null stream or an IOException, and
     * closes the stream on each of those paths. Example: with compareVersion 10 and a manifest at
     * 8, it returns 8 without reading any entries. An existing entry with the same hash is kept,
     * so its earlier size and directory stand.
     */
    private long compareLatestFileVersions(long compareVersion, Map<String, FileVersion> targetFileVersions, InputStream inputStream) {
        if (inputStream == null) return -1;

        FilesVersionReader reader = new FilesVersionReader(inputStream);
        try {
            long manifestVersion = reader.readManifestVersion();
            if (manifestVersion < compareVersion) {
                inputStream.close();
                return manifestVersion;
            }

            Map<String, FileVersion> sourceFileVersions = reader.readFileVersions();
            for (Map.Entry<String, FileVersion> entry : sourceFileVersions.entrySet()) {
                String filename = entry.getKey();
                FileVersion sourceVersion = entry.getValue();

                FileVersion targetVersion = targetFileVersions.get(filename);
                if (targetVersion == null || !targetVersion.hash.equals(sourceVersion.hash)) {
                    targetFileVersions.put(filename, sourceVersion);
                }
            }
            inputStream.close();
            return manifestVersion;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                inputStream.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            return -1;
        }
    }

    /**
     * Expected format: the version on the first line, then a directory count; for each directory,
     * its path line, a file count line, and that many lines of name,hash,size.
     */
    private static class FilesVersionReader {
        private final BufferedReader bufferedReader;

        public FilesVersionReader(InputStream inputStream) {
            InputStreamReader streamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(streamReader);
        }

        public long readManifestVersion() {
            try {
                String line = bufferedReader.readLine();
                return Long.parseLong(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return 0;
        }

        public Map<String, FileVersion> readFileVersions() throws IOException {
            Map<String, FileVersion> map = new HashMap<String, FileVersion>();
            int dirCount = Integer.parseInt(bufferedReader.readLine());
            while (dirCount-- > 0) {
                String dirPath = bufferedReader.readLine();
                int fileCount = Integer.parseInt(bufferedReader.readLine());
                while (fileCount-- > 0) {
                    String line = bufferedReader.readLine();

                    // A line with fewer than three fields is skipped but still uses up one of
                    // fileCount.
                    String[] fields = line.split(",");
                    if (fields.length >= 3) {
                        FileVersion fileVersion = new FileVersion();

                        fileVersion.hash = fields[fields.length - 2];
                        fileVersion.size = Integer.parseInt(fields[fields.length - 1]);
                        fileVersion.fileDir = dirPath;

                        // The last two fields are always hash and size, so the commas inside a
                        // name survive. Example: "a,b.png,h1,20" gives name "a,b.png", hash "h1"
                        // and size 20.
                        String name = fields[0];
                        if (fields.length > 3) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < fields.length - 3; i++) {
                                sb.append(fields[i]);
                                sb.append(',');
                            }
                            sb.append(fields[fields.length - 3]);
                            name = sb.toString();
                        }

                        // Example: directory "/js/" and name "main.js" give "/js/main.js".
                        fileVersion.filePath = dirPath + name;
                        map.put(fileVersion.filePath, fileVersion);
                    }
                }
            }
            return map;
        }
    }

    public enum ErrorCode {
        None,
        FailedGetRemoteManifest,
        Unknown,
    }

    public interface UpdateResultCallback {
        void onFileStartDownload(String filePath, int size);
        void onFileDownloaded(String filePath, int downloadedSize, int updateSize);
        void onUpdateEnded(boolean succeed);
    }

    /**
     * Refuses to run while a group is in progress or when everything is already counted as
     * downloaded. Results arrive through the callback as groups finish.
     */
    public void startUpdate(UpdateResultCallback callback) throws Exception {
        if (isUpdating()) {
            throw new Exception("is already updating");
        }

        if (!hasUpdate()) {
            throw new Exception("no update");
        }

        // Groups come out in HashMap order, so the order of directories is unspecified.
        List<List<FileVersion>> taskGroupList = new ArrayList<List<FileVersion>>(cacheDownloadResUrlsMap.size());
        for (List<FileVersion> group : cacheDownloadResUrlsMap.values()) {
            taskGroupList.add(group);
        }
        // doUpdateNextGroup decrements before use, so three groups run at indices 2, 1 and 0, then
        // the update ends at -1.
        this.executingTaskGroupIndex = taskGroupList.size();

        doUpdateNextGroup(taskGroupList, callback);
    }

    public boolean isUpdating() {
        return this.executingTaskGroupIndex >= 0;
    }

    public boolean hasUpdate() {
        return this.downloadedSize < this.cacheUpdateSize;
    }

    /**
     * Cancels every OkDownload task, including ones started by downloadFiles, and marks the
     * manager idle.
     */
    public void stopUpdate() {
        OkDownload.with().downloadDispatcher().cancelAll();
        this.executingTaskGroupIndex = -1;
    }

    public void cancelAllDownload() {
        OkDownload.with().downloadDispatcher().cancelAll();
    }

    public interface DownloadResultCallback {
        void onFileDownloadStarted(String filePath);
        void onFileDownloadEnded(String filePath);
        void onDownloadEnded();
    }

    /**
     * Downloads named files outside the update flow. Target and URL are both built from fileDir
     * relative to the preload root and the entry directory. onDownloadEnded fires exactly once,
     * including for an empty list and for an invalid or uncreatable directory.
     */
    public void downloadFiles(final String fileDir, final String[] files, final DownloadResultCallback callback) {
        if (files.length == 0) {
            callback.onDownloadEnded();
            return;
        }

        final String entryDirUrl = getEntryDirUrlNoSlash();
        final String preloadDir = getPreloadRootDir();

        File parentFile = new File(preloadDir, fileDir);
        // A fileDir that resolves outside the preload root, for example through "..", is refused
        // before anything is created.
        if (!isInsideDir(new File(preloadDir), parentFile)) {
            Log.e(TAG, "Invalid file dir: " + fileDir);
            callback.onDownloadEnded();
            return;
        }
        if (!parentFile.exists()) {
            if (!parentFile.mkdirs()) {
                Log.e(TAG, "Failed create dirs: " + parentFile.getAbsolutePath());
                callback.onDownloadEnded();
                return;
            }
        }

        DownloadContext.QueueSet set = new DownloadContext.QueueSet();
        DownloadContext.Builder builder = set.setParentPathFile(parentFile).commit();
        for (String filePath : files) {
            // The entry directory has no trailing slash, so fileDir and filePath are appended as
            // given with no separator added.
            builder.bind(entryDirUrl + fileDir + filePath).setTag(filePath);
        }
        // Completion is reported from queueEnd, after every task has ended. Failed tasks are only
        // logged and never reach onFileDownloadEnded.
        builder.setListener(new DownloadContextListener() {
            @Override
            public void taskEnd(DownloadContext context, DownloadTask task, EndCause cause, Exception realCause, int remainCount) {

            }

            @Override
            public void queueEnd(DownloadContext context) {
                callback.onDownloadEnded();
            }
        });

        DownloadContext downloadContext = builder.build();
        downloadContext.startOnParallel(new DownloadListener2() {
            @Override
            public void taskStart(DownloadTask task) {
                Log.d(TAG, String.format("taskStart: %s", task.getUrl()));
                String filePath = (String)task.getTag();
                callback.onFileDownloadStarted(filePath);
            }

            @Override
            public void taskEnd(DownloadTask task, EndCause cause, Exception realCause) {
                Log.d(TAG, String.format("taskEnd: %s, %s", task.getUrl(), cause.toString()));
                if (cause == EndCause.COMPLETED) {
                    String filePath = (String)task.getTag();
                    callback.onFileDownloadEnded(filePath);
                } else {
                    Log.e(TAG, String.format("taskEnd: %s, %s", task.getUrl(), cause.toString()));
                }
            }
        });
    }

    /**
     * Runs one group per call and chains the next from this group's queueEnd, so directories
     * download one after another while files within a group run in parallel.
     */
    private void doUpdateNextGroup(final List<List<FileVersion>> taskGroupList, final UpdateResultCallback callback) {
        this.executingTaskGroupIndex -= 1;
        if (this.executingTaskGroupIndex < 0) {
            // Failed tasks never add their size, so any failed or cancelled file makes succeed
            // false. Post-processing is then skipped and the old manifests stay in place, and the
            // next check counts files already complete on disk.
            boolean succeed = this.downloadedSize >= this.cacheUpdateSize;
            callback.onUpdateEnded(succeed ? doPostUpdateProcess() : succeed);
            return;
        }

        final String entryDirUrl = getEntryDirUrlNoSlash();
        final String preloadDir = getPreloadRootDir();

        List<FileVersion> fileList = taskGroupList.get(this.executingTaskGroupIndex);
        // All files in a group share fileDir, so the first one names the target directory.
        String fileDir = fileList.get(0).fileDir;

        File parentFile = new File(preloadDir + fileDir);
        if (!parentFile.exists()) {
            if (!parentFile.mkdirs()) {
                Log.e(TAG, "Failed create dirs: " + parentFile.getAbsolutePath());
            }
        }

        DownloadContext.QueueSet set = new DownloadContext.QueueSet();
        DownloadContext.Builder builder = set.setParentPathFile(parentFile).commit();
        for (FileVersion file : fileList) {
            builder.bind(entryDirUrl + file.filePath).setTag(file);
        }
        builder.setListener(new DownloadContextListener() {
            @Override
            public void taskEnd(DownloadContext context, DownloadTask task, EndCause cause, Exception realCause, int remainCount) {

            }

            @Override
            public void queueEnd(DownloadContext context) {
                doUpdateNextGroup(taskGroupList, callback);
            }
        });

        DownloadContext downloadContext = builder.build();
        downloadContext.startOnParallel(new DownloadListener2() {
            @Override
            public void taskStart(DownloadTask task) {
                FileVersion file = (FileVersion)task.getTag();
                callback.onFileStartDownload(file.filePath, file.size);
            }

            @Override
            public void taskEnd(DownloadTask task, EndCause cause, Exception realCause) {
                if (cause == EndCause.COMPLETED) {
                    FileVersion file = (FileVersion)task.getTag();
                    // downloadedSize is updated from the per-task callback, and each report
                    // carries the running total against cacheUpdateSize.
                    downloadedSize += file.size;
                    callback.onFileDownloaded(file.filePath, downloadedSize, cacheUpdateSize);
                } else {
                    Log.e(TAG, String.format("taskEnd: %s, %s", task.getUrl(), cause.toString()));
                }
            }
        });
    }

    /**
     * Runs only after a fully successful update. It deletes files the remote no longer lists,
     * skipping any path outside the root, clears both caches and moves the downloaded manifests
     * into place. It always returns true.
     */
    private boolean doPostUpdateProcess() {
        final String fullPreloadRootDir = getPreloadRootDir();
        final File preloadRootDirFile = new File(fullPreloadRootDir);

        for (String fileUrl : this.cacheDeleteResUrlSet) {
            File file = new File(fullPreloadRootDir + fileUrl);
            if (!isInsideDir(preloadRootDirFile, file)) {
                Log.e(TAG, "Invalid file path: " + fileUrl);
                continue;
            }
            if (file.exists()) {
                if (!file.delete()) {
                    Log.e(TAG, "Failed delete file: " + file.getAbsolutePath());
                }
            }
        }
        this.cacheDeleteResUrlSet.clear();
        this.cacheDownloadResUrlsMap.clear();

        // The manifests move last, so the new versions become local only after the files they
        // describe are in place. A manifest that was not downloaded is simply not moved.
        for (String fileName : versionFileList) {
            File sourceFile = new File(this.updateTempDir, fileName);
            File targetFile = new File(fullPreloadRootDir, fileName);

            if (sourceFile.exists()) {
                if (!moveFile(sourceFile, targetFile)) {
                    Log.e(TAG, "Failed move manifest file: " + sourceFile.getAbsolutePath() + ", " + targetFile.getAbsolutePath());
                }
            }
        }

        return true;
    }

    /**
     * Compares canonical paths, so ".." and links are resolved first. Example: base "/p/ab"
     * accepts "/p/ab/x" but rejects "/p/abc". An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Tries a rename first. Otherwise it copies in 1024-byte chunks and then deletes the source,
     * returning false if the copy throws.
     */
    private static boolean moveFile(File src, File dst) {
        if (src.renameTo(dst)) {
            return true;
        }

        try (FileInputStream inputStream = new FileInputStream(src);
             FileOutputStream outputStream = new FileOutputStream(dst)) {
            byte buf[] = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
            //noinspection ResultOfMethodCallIgnored
            src.delete();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the total size of remote files whose hash differs from the local manifest or which
     * are missing from it. It adds complete leftovers to downloadedSize, groups the rest by
     * fileDir for download, and marks local-only paths for deletion.
     */
    private int compareFileVersions(Map<String, FileVersion> localVersions, Map<String, FileVersion> remoteVersions, Set<String> cacheDeleteResUrlSet, Map<String, List<FileVersion>> cacheDownloadResUrlsMap) {
        int ret = 0;

        String preloadRootDir = getPreloadRootDir();
        File preloadRootDirFile = new File(preloadRootDir);

        for (Map.Entry<String, FileVersion> remoteEntry : remoteVersions.entrySet()) {
            String filePath = remoteEntry.getKey();
            FileVersion remoteFileVersion = remoteEntry.getValue();

            FileVersion localFileVersion = localVersions.get(filePath);
            if (localFileVersion != null && localFileVersion.hash.equals(remoteFileVersion.hash)) {
                continue;
            }

            File file = new File(preloadRootDir + filePath);
            // Both the file and its directory must resolve inside the preload root. An escaping
            // entry is dropped and not counted in the update size.
            if (!isInsideDir(preloadRootDirFile, file)
                    || !isInsideDir(preloadRootDirFile, new File(preloadRootDir + remoteFileVersion.fileDir))) {
                Log.e(TAG, "Invalid file path: " + filePath);
                continue;
            }

            ret += remoteFileVersion.size;
            // A file of the right size counts as downloaded (by an update that stopped part way)
            // only when the local manifest doesn't list it with another hash.
            if (localFileVersion == null && file.exists() && file.length() == remoteFileVersion.size) {
                this.downloadedSize += remoteFileVersion.size;
                continue;
            }

            List<FileVersion> dirFileVersionList = cacheDownloadResUrlsMap.get(remoteFileVersion.fileDir);
            if (dirFileVersionList == null) {
                dirFileVersionList = new ArrayList<FileVersion>();
                cacheDownloadResUrlsMap.put(remoteFileVersion.fileDir, dirFileVersionList);
            }
            dirFileVersionList.add(remoteFileVersion);
        }

        // if file not exists in remote file list, delete it locally.
        for (Map.Entry<String, FileVersion> localEntry : localVersions.entrySet()) {
            // Deletion is only recorded here. doPostUpdateProcess performs it, so old files stay
            // in use if the update fails.
            FileVersion remoteFileVersion = remoteVersions.get(localEntry.getKey());
            if (remoteFileVersion == null) {
                cacheDeleteResUrlSet.add(localEntry.getKey());
            }
        }

        return ret;
    }

    /**
     * Reports true when any group whose directory contains "js" has a file path containing "main"
     * or "boot". These are plain substring matches.
     */
    private boolean checkIfReload(Map<String, List<FileVersion>> cacheDownloadResUrlsMap) {
        //check main.js or boot.js update
        for (Map.Entry<String, List<FileVersion>> entry : cacheDownloadResUrlsMap.entrySet())
        {
            if (entry.getKey().contains("js")) {
                for (FileVersion file : entry.getValue())
                {
                    if (file.filePath.contains("main") || file.filePath.contains("boot")) return true;
                }
            }
        }

        return false;
    }

    /**
     * Prefers the manifest in the preload root, which is written by a past update, and falls back
     * to the app asset under "game/". It returns null when neither opens.
     */
    private InputStream getLocalManifestInputStream(String fileName) {
        String preloadManifestPath = getResFilePath("/" + fileName);
        File preloadManifestFile = new File(preloadManifestPath);
        if (preloadManifestFile.exists()) {
            try {
                return new FileInputStream(preloadManifestFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        InputStream localFilesInputStream = null;
        AssetManager assetManager = this.context.getAssets();
        try {
            localFilesInputStream = assetManager.open("game/" + fileName);
        } catch (IOException e2) {
        }
        return localFilesInputStream;
    }

    private interface RemoteManifestCallback {
        void onResult(Map<String, InputStream> streams);
    }

    /**
     * Per-task events are ignored. Manifest results are collected by the context listener instead.
     */
    private final DownloadListener2 emptyDownloadListener = new DownloadListener2() {
        @Override
        public void taskStart(DownloadTask task) {
        }

        @Override
        public void taskEnd(DownloadTask task, EndCause cause, Exception realCause) {
        }
    };

    /**
     * Downloads all four manifests in parallel into the temp directory. Once every task has ended,
     * it passes the open streams of the completed ones to the callback, and the receiver must
     * close them.
     */
    private void getRemoteManifestInputStream(final RemoteManifestCallback callback) {
        if (updateTempDir == null)
        {
            updateTempDir = context.getDir("update_temp", Context.MODE_PRIVATE);
            updateTempDir.mkdirs();
            updateTempDir.deleteOnExit();
        }

        DownloadContext.QueueSet set = new DownloadContext.QueueSet();
        DownloadContext.Builder builder = set
                .setParentPathFile(updateTempDir)
                .setPassIfAlreadyCompleted(false)
                .commit();
        for (String filePath : this.versionFileList) {
            // The time query makes each request unique, and setPassIfAlreadyCompleted(false) keeps
            // leftover temp files from standing in for a fresh download.
            builder.bind(getEntryDirUrl() + filePath + "?time="+System.currentTimeMillis()).setTag(filePath);
        }

        final Map<String, InputStream> result = new HashMap<String, InputStream>();
        builder.setListener(new DownloadContextListener() {
            @Override
            public void taskEnd(DownloadContext context, DownloadTask task, EndCause cause, Exception realCause, int remainCount) {
                Log.d(TAG, String.format("getRemoteManifestInputStream taskEnd: %s, %s", task.getUrl(), cause.toString()));
                // A failed manifest is just absent from the result. getFileVersions treats a
                // missing files.txt as an error and skips any other missing one.
                if (cause == EndCause.COMPLETED) {
                    String filePath = (String) task.getTag();
                    try {
                        FileInputStream inputStream = new FileInputStream(task.getFile());
                        result.put(filePath, inputStream);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (realCause != null) {
                        Log.d(TAG, String.format("getRemoteManifestInputStream taskEnd: %s", realCause.toString()));
                    }
                }
            }

            @Override
            public void queueEnd(DownloadContext context) {
                callback.onResult(result);
            }
        });

        DownloadContext downloadContext = builder.build();
        downloadContext.startOnParallel(emptyDownloadListener);
    }

    public void clearPreloadRootDir() {
        final String preloadRootDir = getPreloadRootDir();
        File preloadRootDirFile = new File(preloadRootDir);
        if (!deleteDirectory(preloadRootDirFile)) {
            Log.e(TAG,  "Failed clearPreloadRootDir: " + preloadRootDirFile.getAbsolutePath());
        }
    }

    /**
     * Recursively deletes the contents and then the directory itself. Entries that are neither
     * files nor directories are left. The result reflects only the final delete of dir.
     */
    private static boolean deleteDirectory(File dir) {
        if (!dir.isDirectory()) {
            return dir.delete();
        }

        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return dir.delete();
        }

        for (File file : files) {
            if (!file.isFile()) {
                if (!file.isDirectory()) {
                    continue;
                }
                deleteDirectory(file);
                continue;
            }
            // noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        return dir.delete();
    }

    private String getResFilePath(final String filePath) {
        return getPreloadRootDir() + filePath;
    }

    /**
     * The entry URL's directory becomes a path under the preload path, so each entry server gets
     * its own tree.
     */
    public String getPreloadRootDir() {
        return getPreloadPath() + "/" + getFileDirByUrl(getEntryDirUrl());
    }

    private String getFileDirByUrl(String remoteUrl) {
        int lastSlash = remoteUrl.lastIndexOf('/');
        return remoteUrl.substring(0, lastSlash + 1).replaceFirst("://", "/").replace(":", "#0A");
    }

    public String getEntryDirUrl() {
        int lastSlash = this.entryUrl.lastIndexOf('/');
        return this.entryUrl.substring(0, lastSlash + 1);
    }

    public String getEntryDirUrlNoSlash() {
        int lastSlash = this.entryUrl.lastIndexOf('/');
        return this.entryUrl.substring(0, lastSlash);
    }
}
