/*
 * Builds paths under external storage, and reads and writes a small text file holding the device
 * id that BaseInfo.loadDeviceId uses as a store outside the app's preferences. The file lives at
 * the external root under talleno/config/xigua_device_config.txt. xiguaFileIsExists checks only
 * for the config directory, and createDirFile creates that directory before writing. Read and
 * write failures are logged and swallowed rather than thrown.
 */
package com.talleno.sdk.common.constants;

import android.os.Environment;

import com.talleno.sdk.utils.XgLog;
import com.talleno.sdk.utils.XgUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileHelper {

    public static String updateSdkUrl = "";
    public static String apkPath = "";
    public static String apkName = "";

    /**
     * Falls back to the app's internal files directory when external storage is not mounted, so
     * callers always get a path.
     */
    private static String getSDPath() { // 获取根目录
        boolean sdCardExist = (Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED);
        File sdDir;
        if (sdCardExist) {// 判断sd卡是否存在
            // 直接定义到/sdcard/根目录下面
            sdDir = Environment.getExternalStorageDirectory();// 获取根目录
        } else { // 取设备的私有目录 /data/data/包名/files
            sdDir = XgUtils.getApp().getFilesDir();
        }
        return sdDir.toString();
    }

    public static String getXiguaPath() {
        // Uses the .talleno name, which is a different location from the talleno/config directory
        // used by the device-id methods.
        return getSDPath() + File.separator + XIGUA_FILE_NAME;
    }

    public static boolean xiguaFileIsExists() {
        // Returns false whenever external storage is not mounted. When it is mounted, the test is
        // on the config directory, not the device file, so an existing directory with no file
        // returns true and readXiguaConfigFile then returns an empty string.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = getXiguaDirPath();
            File fileDir = new File(path);
            if (fileDir.exists()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    private static String getXiguaDirPath() {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + TALLENO_FILE_NAME + File.separator + XIGUA_CONFIG_FILE;
    }

    private static String getXiguaFilePath() {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + TALLENO_FILE_NAME + File.separator + XIGUA_CONFIG_FILE + File.separator + XIGUA_DEVICE_CONFIG;
    }

    /**
     * Joins all lines with no separator between them. Returns an empty string if the path is a
     * directory or if reading throws, for example when the file is missing.
     */
    public static String readXiguaConfigFile() {
        String path = getXiguaFilePath();
        String content = "";

        File file = new File(path);
        if (file.isDirectory()) {
            XgLog.d("The File doesn't not exist.");
        } else {
            try {
                InputStream instream = new FileInputStream(file);
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line;
                while ((line = buffreader.readLine()) != null) {
                    content += line;
                }
                instream.close();
            }
            catch (Exception e) {
                XgLog.d(e.getMessage());
            }
        }
        XgLog.d("DeviceId =" + content);
        return content;
    }

    /**
     * Overwrites any existing file with the id's bytes in the platform default charset. The stream
     * is opened before writing, so a null id makes getBytes throw after the file is truncated; the
     * exception is caught and printed, leaving an empty file.
     */
    public static void createDirFile(String deviceId) {
        File file = new File(getXiguaDirPath());
        file.mkdirs();
        FileOutputStream fops = null;
        try {
            fops = new FileOutputStream(getXiguaFilePath());
            fops.write(deviceId.getBytes());
            fops.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String XIGUA_CONFIG_FILE = "config";
    private static final String XIGUA_DEVICE_CONFIG = "xigua_device_config.txt";
    private static final String TALLENO_FILE_NAME = "talleno";
    private static final String XIGUA_FILE_NAME = ".talleno";

}
