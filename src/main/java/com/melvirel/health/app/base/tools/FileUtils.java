/*
 * File helpers: emptying a folder, streaming an HTTP download to disk while reporting whole-number
 * progress to a Handler, unzipping beside the archive, and deleting one file. Download and unzip
 * block the calling thread and throw IOException on failure.
 */
package com.melvirel.health.app.base.tools;

import android.os.Handler;

import com.melvirel.health.app.ui.activity.SplashActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 文件工具类
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * 删除文件夹下的所有文件, 保留文件夹
     */
    public static void delAllFile(String folderPath) {
        File[] files = new File(folderPath).listFiles();
        // listFiles gives null for a missing path or a plain file, which ends the call with
        // nothing deleted.
        if (files == null) {
            return;
        }
        // Subdirectories are emptied by recursion before their own delete, since a non-empty
        // directory cannot be deleted; the top folder itself stays.
        for (File file : files) {
            if (file.isDirectory()) {
                delAllFile(file.getPath());
            }
            file.delete();
        }
    }

    /**
     * 下载文件到folderPath + fileName, 下载进度(百分比)以SplashActivity.DOWNLOADING消息发给handler
     */
    public static void downloadFile(String url, String fileName, String folderPath, Handler handler) throws IOException {
        // fileName is joined to folderPath as plain text below, so folderPath must end with a
        // separator; mkdirs also creates missing parents.
        new File(folderPath).mkdirs();
        // execute runs the request synchronously, so this must be called off the main thread.
        Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            // contentLength is -1 when the size is unknown, and then the guard below sends no
            // progress at all.
            long total = response.body().contentLength();
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(folderPath + fileName);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int percent = -1;
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    // A message goes out only when the whole percent changes: with total 1000000,
                    // a first 8192-byte read gives 0 and a second gives 1, each sent once;
                    // starting from -1 makes the first read always report.
                    if (total > 0 && (int) (done * 100 / total) != percent) {
                        percent = (int) (done * 100 / total);
                        handler.obtainMessage(SplashActivity.DOWNLOADING, percent).sendToTarget();
                    }
                }
            } finally {
                // Closing in finally releases the file even when a read or write throws; the
                // partial file stays on disk.
                out.close();
            }
        } finally {
            response.close();
        }
    }

    /**
     * 解压zip到其所在目录
     */
    public static void decompression(String zipPath) throws IOException {
        // Entries are written relative to the archive's own folder, with their names resolved
        // against it as given.
        File folder = new File(zipPath).getParentFile();
        ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created here because an archive may list a file before, or
                // without, its directory entry.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int len;
                    // ZipInputStream reads return -1 at the end of the current entry, so this loop
                    // copies exactly one entry.
                    while ((len = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }
}
