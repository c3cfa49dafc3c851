/*
 * Downloads a file over HTTP with Retrofit, streams it to disk while reporting progress, and
 * drives a blocking progress dialog followed by an install prompt. download enqueues the request,
 * and its callbacks run on a shared single-thread executor, which writes the body through
 * writeFileFromIS and reports to mDownloadListener. The listener turns each event into a Message
 * for mHandler, whose what field carries the state, so all dialog work happens on the handler's
 * thread. The static helpers separately check the Android 8.0 unknown-sources install permission
 * before showing the install dialog.
 */
package com.talleno.sdk.server;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.talleno.sdk.common.constants.FileHelper;
import com.talleno.sdk.http.DownloadService;
import com.talleno.sdk.interfaces.DownloadListener;
import com.talleno.sdk.ui.InstallDialog;
import com.talleno.sdk.utils.XgLog;
import com.talleno.sdk.utils.XgUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DownloadManager {

    /**
     * Chunk size for both the read buffer and each read call in writeFileFromIS.
     */
    private static int sBufferSize = 8192;
    /**
     * Static, so every DownloadManager shares one background thread for Retrofit callbacks; disk
     * writes stay off the main thread, and writes from concurrent downloads run one after another.
     */
    private static final Executor sCallbackExecutor = Executors.newSingleThreadExecutor();

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that builds this DownloadManager; that thread must have a Looper, and it is where the
     * dialogs are created and updated.
     */
    private Handler mHandler = new ProgressHandler();
    public static class ProgressHandler extends Handler {
        ProgressDialog mDialog = null;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                mDialog = new ProgressDialog(XgUtils.getTopActivity()) {
                    // Together with setCancelable(false), the empty override keeps back presses
                    // from closing the dialog during the update.
                    @Override
                    public void onBackPressed() {
                    }
                };

                mDialog.setTitle("正在更新游戏");
                mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mDialog.setCancelable(false);
                mDialog.show();
            } else if (msg.what == 101) {
                mDialog.dismiss();
                mDialog=null;
                new InstallDialog().show(XgUtils.getTopActivity(), FileHelper.apkPath);
            } else if (msg.what == -1) {// 下载失败：关闭进度框
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
            } else {
                mDialog.setProgress(msg.what);
            }
        }
    }

    public static void checkInstallPermission(String filePath, String fileName) {
        // O(8.0) 及以上检测安装权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The branch below depends only on canRequestPackageInstalls, read right after the
            // request with code 10000 is made.
            XgUtils.getTopActivity().requestPermissions(new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 10000);
            boolean canInstall = XgUtils.getTopActivity().getPackageManager().canRequestPackageInstalls();
            if (canInstall) {
                new InstallDialog().show(XgUtils.getTopActivity(), FileHelper.apkPath);
            } else {
                showUnknownSourcesDialog();
            }
        } else {
            // 安装逻辑
            new InstallDialog().show(XgUtils.getTopActivity(), FileHelper.apkPath);
        }


    }

    public static void showUnknownSourcesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(XgUtils.getTopActivity());
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ACTION_MANAGE_UNKNOWN_APP_SOURCES exists only from API 26, hence the repeated
                // version check; below it the button just closes the dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    XgUtils.getTopActivity().startActivityForResult(intent, 10099);
                }
            }
        });
        builder.setMessage("更新应用需要打开未知来源权限，请去设置中开启权限");
        builder.setTitle("提示");
        builder.show();

    }


    private DownloadListener mDownloadListener = new DownloadListener() {
        // Highest percentage sent so far, starting at 0; it belongs to this listener and is not
        // reset between downloads.
        private int mCurProgress;

        @Override
        public void onStart() {
            XgLog.d("DownloadListener onStart");
            Message message = Message.obtain();
            message.what = 0;
            mHandler.sendMessage(message);
        }

        @Override
        public void onProgress(int progress) {
            // Only strictly rising values are sent, so repeated percentages from many small chunks
            // don't flood the handler. For a 1,000,000-byte file the first 8192-byte chunk gives
            // 819200 / 1000000 = 0 and is skipped, and a later total of 500000 bytes gives 50.
            if (progress > mCurProgress) {
                mCurProgress = progress;
                XgLog.d("DownloadListener onProgress 当前进度 : " + progress + "%");
                Message message = Message.obtain();
                message.what = progress;
                mHandler.sendMessage(message);
            }
        }

        @Override
        public void onFinish(String path) {
            XgLog.d("DownloadListener onFinish");
            Message message = Message.obtain();
            message.what = 101;//传输完成状态码
            message.obj = path;
            mHandler.sendMessage(message);
        }

        @Override
        public void onFail(String errorInfo) {
            XgLog.d("DownloadListener onFail :" + errorInfo);
            Message message = Message.obtain();
            message.what = -1;
            mHandler.sendMessage(message);
        }
    };


    public void download(final String url, final String path) {
        //创建retrofit对象
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://www.fuck.com")
                .callbackExecutor(sCallbackExecutor)
                .build();

        //获取接口实现类
        DownloadService service = retrofit.create(DownloadService.class);
        //准备一个Call对象

        Call<ResponseBody> call = service.download(url);

        //开始请求
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // Only status 200 counts as success; any other code, including other 2xx codes,
                // goes to onFail.
                if (response.code() == 200) {

                    if (response.body() != null) {
                        processSuccessResponse(response);
                    } else {
                        XgLog.d("response.body() is null ");
                        mDownloadListener.onFail("数据解析错误~");
                    }
                } else {
                    mDownloadListener.onFail("服务器出错了～");
                }

            }

            private void processSuccessResponse(Response<ResponseBody> response) {
                writeResponseToDisk(path, response, mDownloadListener);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                XgLog.e(t.toString());
                mDownloadListener.onFail("网络错误～");
            }

        });
    }


    private void writeResponseToDisk(String path, Response<ResponseBody> response, DownloadListener downloadListener) {
        writeFileFromIS(new File(path), response.body().byteStream(), response.body().contentLength(), downloadListener);
    }

    /**
     * Reports onStart before touching the file, then onProgress for each chunk and onFinish, or
     * onFail on an IOException. The input stream is closed on every path.
     */
    private void writeFileFromIS(File file, InputStream is, long totalLength, DownloadListener downloadListener) {
        downloadListener.onStart();

        if (!file.exists()) {
            if (!file.getParentFile().exists()) //如果文件夹不存在
                file.getParentFile().mkdirs(); //创建文件夹
            try {
                file.createNewFile(); //创建文件
            } catch (IOException e) {
                e.printStackTrace();
                downloadListener.onFail("createNewFile IOException");
                try {
                    is.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
                return;
            }
        }
        OutputStream os = null;

        try {
            long currentLength = 0;
            // FileOutputStream without append truncates an existing file, so a previous partial
            // download is overwritten rather than extended.
            os = new BufferedOutputStream(new FileOutputStream(file));
            byte data[] = new byte[sBufferSize];
            int len;
            while ((len = is.read(data, 0, sBufferSize)) != -1) {
                os.write(data, 0, len);
                currentLength += len;
                // The product is computed in long before the cast, so large lengths don't overflow
                // the multiplication; for example, 3,000,000,000 of 6,000,000,000 bytes gives 50.
                downloadListener.onProgress((int) (currentLength * 100 / totalLength));
            }

            downloadListener.onFinish(file.getAbsolutePath());

        } catch (IOException e) {
            e.printStackTrace();
            downloadListener.onFail("IOException");
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (os != null)
                    os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
