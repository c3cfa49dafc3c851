/*
 * Tests hot update, file downloads, ping, local file access and request interception against files
 * the test writes into the served game folder. serveGame rebuilds that folder and empties the
 * preload folder before every test, so each test starts from the same host manifests and no local
 * files. manifest writes the files' hashes and lengths, from which the app tells changed files
 * apart. Tests call the page functions and wait for their replies, with long timeouts where
 * downloads run.
 */
package com.rallalor.changecloth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import okhttp3.OkHttpClient;

/** Hot update, downloads and local files against the game host of the stand-in server. */
public class HotUpdateTest extends AppTestBase {
    private MainActivity activity;
    private File preloadRoot;

    private static void write(File folder, String path, String text) throws Exception {
        File file = new File(folder, path);
        // Creates missing parent folders and then overwrites the file with UTF-8 text.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds the text manifest format: a version line and a folder count, then for each folder its
     * path, its file count and one line per file. Each file line holds the name, h followed by
     * String.hashCode of the content, and the content length.
     */
    private static String manifest(long version, String... dirsAndFiles) {
        // dirsAndFiles: "/dir/", "name=content", ... ; a new "/dir/" starts the next folder
        StringBuilder body = new StringBuilder();
        int dirs = 0;
        StringBuilder dir = null;
        int files = 0;
        String dirPath = null;
        for (String item : dirsAndFiles) {
            if (item.startsWith("/")) {
                if (dir != null) {
                    // A folder's block is written only when the next folder starts, and the last
                    // block after the loop.
                    body.append(dirPath).append('\n').append(files).append('\n').append(dir);
                }
                dirs++;
                dirPath = item;
                dir = new StringBuilder();
                files = 0;
            } else {
                // Splitting at the first = lets the content itself contain =. The length counts
                // chars, which equals bytes for this ASCII content.
                String[] nameContent = item.split("=", 2);
                dir.append(nameContent[0]).append(",h").append(nameContent[1].hashCode()).append(',')
                        .append(nameContent[1].length()).append('\n');
                files++;
            }
        }
        body.append(dirPath).append('\n').append(files).append('\n').append(dir);
        return version + "\n" + dirs + "\n" + body;
    }

    @Before
    public void serveGame() throws Exception {
        // The served folder is shared by all tests of the class, so its old content is removed
        // first.
        for (File file : gameFolder.listFiles()) {
            com.talleno.sdk.utils.FileUtil.deleteFile(file);
        }
        write(gameFolder, "js/main.js", "boot();");
        write(gameFolder, "resource/a.json", "{\"a\":1}");
        write(gameFolder, "resource/c.txt", "cc");
        write(gameFolder, "resource/x,y.txt", "xy");
        write(gameFolder, "ping.txt", "pong");
        // The code manifest at version 2 and the resource manifest at version 3 describe what the
        // host offers.
        write(gameFolder, "files.txt", manifest(2, "/js/", "main.js=boot();", "/resource/", "a.json={\"a\":1}"));
        // a name with a comma, and a folder outside the preload dir that is passed over
        write(gameFolder, "files_res.txt", manifest(3, "/resource/", "c.txt=cc", "x,y.txt=xy", "/../outside/", "evil.js=e"));
        activity = openGameScreen();
        preloadRoot = new File(new UpdateManager(activity).getPreloadRootDir());
        // Emptied so each test starts with no local files.
        com.talleno.sdk.utils.FileUtil.deleteFile(preloadRoot);
    }

    @Test
    public void checkThenExecuteUpdatesPreloadDirAndSecondCheckFindsNothing() throws Exception {
        // a file that the local manifest lists and the host no longer has, and one whose content
        // changed at the same size
        write(preloadRoot, "files.txt", manifest(1, "/old/", "gone.txt=old", "/resource/", "c.txt=cd"));
        // The local version 1 lists old/gone.txt, which the host no longer has, and c.txt with
        // content cd. That is the same 2 chars as the host's cc but gives a different hash.
        write(preloadRoot, "old/gone.txt", "old");
        write(preloadRoot, "resource/c.txt", "cd");

        pageCalls(activity, "checkHotUpdate", "");
        JSONObject check = new JSONObject(awaitGameCall("onCheckHotUpdateSuccess", 10000));
        // 18 in all: main.js and a.json have 7 chars each, and c.txt and x,y.txt have 2 each.
        // evil.js lies outside the preload folder and is not counted.
        assertEquals(7 + 7 + 2 + 2, check.getInt("updateSize"));
        assertEquals(0, check.getInt("downloadedSize"));
        assertTrue(check.getBoolean("isReload"));
        assertEquals(2, check.getLong("codeVersion"));
        assertEquals(3, check.getLong("resVersion"));
        assertEquals(2, check.getLong("cfgVersion"));

        pageCalls(activity, "executeHotUpdate", "");
        // The same four files counted above are fetched, and the end reply carries no error text.
        assertEquals("", awaitGameCall("onExecuteHotUpdateEnded", 10000));
        assertEquals(4, Collections.frequency(gameCallNames(), "onHotUpdateFileStartDownload"));
        assertEquals(4, Collections.frequency(gameCallNames(), "onHotUpdateFileDownloaded"));
        assertEquals("xy", new String(Files.readAllBytes(new File(preloadRoot, "resource/x,y.txt").toPath())));
        // The folder path that climbs out of the preload root is skipped, so nothing is written
        // beside it.
        assertFalse(new File(preloadRoot.getParentFile(), "outside/evil.js").exists());
        assertEquals("boot();", new String(Files.readAllBytes(new File(preloadRoot, "js/main.js").toPath())));
        assertEquals("cc", new String(Files.readAllBytes(new File(preloadRoot, "resource/c.txt").toPath())));
        // Files the new manifests no longer list are removed, and the resource manifest is stored
        // locally for the next check.
        assertFalse(new File(preloadRoot, "old/gone.txt").exists());
        assertTrue(new File(preloadRoot, "files_res.txt").exists());

        RecordingWebView.SCRIPTS.clear();
        pageCalls(activity, "checkHotUpdate", "");
        // With the local manifests now matching the host's, the second check finds nothing to
        // update.
        assertEquals(0, new JSONObject(awaitGameCall("onCheckHotUpdateSuccess", 10000)).getInt("updateSize"));
        pageCalls(activity, "executeHotUpdate", "");
        assertEquals("", awaitGameCall("onExecuteHotUpdateEnded", 1000));

        RecordingWebView.SCRIPTS.clear();
        pageCalls(activity, "clearPreloadRootDir", "");
        // Clearing deletes the whole preload folder and restarts the game.
        assertFalse(preloadRoot.exists());
        awaitGameCall("onRestart", 1000);
    }

    @Test
    public void checkWithoutRemoteManifestFails() throws Exception {
        // Without the code manifest on the host, the check fails with a fixed code.
        new File(gameFolder, "files.txt").delete();
        pageCalls(activity, "checkHotUpdate", "");
        assertEquals("FailedGetRemoteManifest", awaitGameCall("onCheckHotUpdateFailure", 10000));
    }

    @Test
    public void downloadFilesFetchesIntoPreloadFolder() throws Exception {
        // fileNames are separated by ; and each is fetched from the host folder into the same path
        // under the preload root.
        pageCalls(activity, "downloadFiles", "{\"dirPath\":\"/resource/\",\"fileNames\":\"a.json;c.txt\"}");
        awaitGameCall("onHotUpdateDownloadEnded", 10000);
        assertEquals(2, Collections.frequency(gameCallNames(), "onHotUpdateDownloadFileStarted"));
        assertEquals(2, Collections.frequency(gameCallNames(), "onHotUpdateDownloadFileEnded"));
        assertEquals("cc", new String(Files.readAllBytes(new File(preloadRoot, "resource/c.txt").toPath())));

        RecordingWebView.SCRIPTS.clear();
        // A folder outside the preload root ends at once with an empty message and writes nothing.
        pageCalls(activity, "downloadFiles", "{\"dirPath\":\"/../outside/\",\"fileNames\":\"a.json\"}");
        assertEquals("", awaitGameCall("onHotUpdateDownloadEnded", 1000));
        assertFalse(new File(preloadRoot.getParentFile(), "outside/a.json").exists());

        RecordingWebView.SCRIPTS.clear();
        pageCalls(activity, "downloadFiles", "{\"dirPath\":\"/resource/\"}");
        // Without fileNames, the error message repeats the raw argument.
        assertEquals("参数错误: {\"dirPath\":\"/resource/\"}", awaitGameCall("onHotUpdateDownloadEnded", 1000));
        assertTrue(pageCalls(activity, "cancelAllDownload", ""));
    }

    @Test
    public void pingTimesADownloadOrFails() throws Exception {
        // A successful fetch replies with a time of zero or more, and a missing file replies -1.
        pageCalls(activity, "ping", "http://game.changecloth.example/ping.txt");
        assertTrue(Long.parseLong(awaitGameCall("onPong", 10000)) >= 0);
        RecordingWebView.SCRIPTS.clear();
        pageCalls(activity, "ping", "http://game.changecloth.example/missing.txt");
        assertEquals("-1", awaitGameCall("onPong", 10000));
    }

    @Test
    public void localFilesUsePreloadDirThenAssetsAndStayInside() throws Exception {
        // Saves relative to the preload root and then reads back the same content.
        pageCalls(activity, "saveLocalFile", "{\"filePath\":\"save/data.json\",\"content\":\"{\\\"lv\\\":3}\"}");
        awaitGameCall("onSaveLocalFileSuccess", 1000);
        pageCalls(activity, "readLocalFile", "save/data.json");
        assertEquals("{\"lv\":3}", awaitGameCall("onReadLocalFileSuccess", 1000));
        // Reported as present even though the preload root is empty, because the bundled assets
        // hold this path.
        pageCalls(activity, "isLocalFileExists", "resource/assets/bg/bg_login_ecd5bf23.jpg");
        assertEquals("true", awaitGameCall("onIsLocalFileExists", 1000));

        RecordingWebView.SCRIPTS.clear();
        pageCalls(activity, "saveLocalFile", "{\"filePath\":\"../escape.txt\",\"content\":\"x\"}");
        // A path that climbs out with .. is refused with the open-failure message, and no file
        // appears outside.
        assertEquals("打开文件失败: ../escape.txt", awaitGameCall("onSaveLocalFileFailure", 1000));
        assertFalse(new File(preloadRoot.getParentFile(), "escape.txt").exists());
        pageCalls(activity, "readLocalFile", "save/none.json");
        assertEquals("打开文件失败: save/none.json", awaitGameCall("onReadLocalFileFailure", 1000));

        pageCalls(activity, "deleteLocalFiles", "save/data.json;../escape.txt");
        // The reply lists the paths that could not be deleted, each followed by ;.
        assertEquals("../escape.txt;", awaitGameCall("onDeleteLocalFiles", 1000));
        assertFalse(new File(preloadRoot, "save/data.json").exists());
        pageCalls(activity, "isLocalFileExists", "save/data.json");
        assertEquals("false", awaitGameCall("onIsLocalFileExists", 1000));
    }

    /**
     * Hands the game view's client a minimal request, as the WebView would, and returns the body
     * the client chose to serve. It returns null when the WebView is left to load the request
     * itself. ISO-8859-1 maps each byte to one char, so binary bodies compare exactly.
     */
    private static String served(WebView view, String method, String url) throws Exception {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return method;
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
        WebViewClient client = shadowOf(view).getWebViewClient();
        WebResourceResponse response = client.shouldInterceptRequest(view, request);
        return response == null ? null : new String(response.getData().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void gameViewRequestsComeFromPreloadThenAssetsThenHost() throws Exception {
        write(preloadRoot, "resource/a.json", "preloaded");
        WebView view = gameView(activity);
        // Sources are tried in order: the preload folder first, then the bundled copy under game/
        // in the assets, then the host.
        assertEquals("preloaded", served(view, "GET", "http://game.changecloth.example/resource/a.json"));
        String asset = new String(activity.getAssets().open("game/resource/assets/bg/bg_login_ecd5bf23.jpg").readAllBytes(),
                StandardCharsets.ISO_8859_1);
        assertEquals(asset, served(view, "GET", "http://game.changecloth.example/resource/assets/bg/bg_login_ecd5bf23.jpg"));
        assertEquals("pong", served(view, "GET", "http://game.changecloth.example/ping.txt"));
        // index.html, even with a query, a different host and a POST are all left to the WebView.
        assertNull(served(view, "GET", "http://game.changecloth.example/index.html?v=2"));
        assertNull(served(view, "GET", "http://www.changecloth.example/ping.txt"));
        // a request with a body goes out from the WebView itself, as the page made it
        assertNull(served(view, "POST", "http://game.changecloth.example/ping.txt"));

        // the host's responses are cached in a folder of their own: clearing the cache keeps the
        // app's other files
        File kept = new File(activity.getFilesDir(), "save.json");
        write(kept.getParentFile(), kept.getName(), "{}");
        // The OkHttp client's cache is reached through the private engine field. Deleting the
        // cache must leave the files beside it in the files folder.
        Object engine = ReflectionHelpers.getField(activity, "engine");
        ((OkHttpClient) ReflectionHelpers.getField(engine, "okHttpClient")).cache().delete();
        assertTrue(kept.exists());
    }
}
