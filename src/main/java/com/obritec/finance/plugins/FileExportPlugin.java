/*
 * Capacitor plugin whose saveToDocuments call takes a filename, a data string and an isBase64
 * flag, then picks a writer by API level. On Android 10 and later it adds a MediaStore entry under
 * Documents/ObriTec; on older versions it writes a plain file into the same folder on external
 * storage. If that writer throws, the call retries once in the app's own external files folder,
 * and rejects only when both fail. Both file-based writers check the name with resolveInside
 * first. Every writer removes a partly written entry before rethrowing, so a failed attempt leaves
 * nothing behind.
 */
package com.obritec.finance.plugins;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * File Export Plugin for Android - 直接写入外部存储
 * Android 10+ 使用 MediaStore API
 * Android 9 及以下直接写文件
 */
@CapacitorPlugin(name = "FileExport")
public class FileExportPlugin extends Plugin {

    private static final String TAG = "FileExportPlugin";

    @PluginMethod
    public void saveToDocuments(PluginCall call) {
        String filename = call.getString("filename");
        String data = call.getString("data");
        // A missing isBase64 option defaults to false, so data is then written as UTF-8 text.
        Boolean isBase64 = call.getBoolean("isBase64", false);

        // Empty strings pass this check; an empty filename is rejected later by resolveInside on
        // the file-based paths.
        if (filename == null || data == null) {
            call.reject("filename and data are required");
            return;
        }

        // Logs the payload's length in characters, never its content.
        Log.d(TAG, "saveToDocuments start: filename=" + filename + ", isBase64=" + isBase64 + ", dataLen=" + data.length());

        // Any Exception lands in the fallback below, including an invalid-name IOException from
        // resolveInside and a decode failure from Base64.decode.
        try {
            String path;
            // Android 10+ (API 29+) 使用 MediaStore
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Log.d(TAG, "Using MediaStore for Android 10+");
                path = saveViaMediaStore(filename, data, isBase64);
            } else {
                // Android 9 及以下直接写文件
                Log.d(TAG, "Using direct file write for Android 9-");
                path = saveDirectly(filename, data, isBase64);
            }

            // The path's form depends on the writer: MediaStore gives the relative
            // "Documents/ObriTec/<name>", while the file writers give an absolute path.
            Log.d(TAG, "File saved successfully to: " + path);
            JSObject result = new JSObject();
            result.put("path", path);
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Failed to save file: " + e.getMessage(), e);
            // 如果主方法失败，尝试fallback方案
            try {
                // The fallback is retried with the same inputs, so a bad name or bad Base64 fails
                // here again.
                String path = saveToFallback(filename, data, isBase64);
                Log.d(TAG, "Fallback save successful to: " + path);
                JSObject result = new JSObject();
                result.put("path", path);
                result.put("success", true);
                call.resolve(result);
            } catch (Exception e2) {
                Log.e(TAG, "Fallback also failed: " + e2.getMessage(), e2);
                // The rejection carries the primary writer's error e, not the fallback's e2.
                call.reject("Failed to save file: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Android 10+ 使用 MediaStore API 写入公共 Documents 目录
     */
    private String saveViaMediaStore(String filename, String data, Boolean isBase64) throws IOException {
        // RELATIVE_PATH places the entry under Documents/ObriTec; the caller only reaches this
        // method on API 29 and later.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        String mimeType = getMimeType(filename);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/ObriTec");

        Log.d(TAG, "MediaStore insert: name=" + filename + ", mime=" + mimeType
                + ", path=" + Environment.DIRECTORY_DOCUMENTS + "/ObriTec");

        // Inserting into the external Files collection creates the row before any bytes exist; a
        // null uri means the resolver refused it.
        Uri uri = getContext().getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        if (uri == null) {
            throw new IOException("Failed to create MediaStore entry - uri is null");
        }
        Log.d(TAG, "MediaStore uri created: " + uri.toString());

        OutputStream os = getContext().getContentResolver().openOutputStream(uri);
        if (os == null) {
            // The row already exists, so it is deleted here to avoid an empty entry.
            getContext().getContentResolver().delete(uri, null, null);
            throw new IOException("Failed to open output stream for uri: " + uri);
        }

        try {
            if (isBase64) {
                // The whole payload is decoded into memory before one write.
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                Log.d(TAG, "Writing base64 data, decoded size=" + bytes.length);
                os.write(bytes);
            } else {
                byte[] bytes = data.getBytes("UTF-8");
                Log.d(TAG, "Writing text data, size=" + bytes.length);
                os.write(bytes);
            }
            os.flush();
        } catch (IOException | RuntimeException e) {
            // Delete the inserted entry so that no empty file stays in Documents.
            getContext().getContentResolver().delete(uri, null, null);
            throw e;
        } finally {
            // close runs last, after the catch block's delete on failure and after flush on
            // success.
            os.close();
        }
        Log.d(TAG, "File write complete");
        // MediaStore renames the entry when the name is taken; the path gives the stored name.
        try (Cursor cursor = getContext().getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            // With no cursor or no row, the requested name is kept for the returned path.
            if (cursor != null && cursor.moveToFirst()) {
                filename = cursor.getString(0);
            }
        }
        // Returns a path relative to the storage root, not an absolute one.
        return Environment.DIRECTORY_DOCUMENTS + "/ObriTec/" + filename;
    }

    /**
     * Android 9 及以下直接写文件到公共目录
     */
    private String saveDirectly(String filename, String data, Boolean isBase64) throws IOException {
        // 获取公共Documents目录
        File publicDir =
            new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS + "/ObriTec");

        // The mkdirs result is only logged; if the folder is still missing, the FileOutputStream
        // below throws and the caller falls back.
        if (!publicDir.exists()) {
            boolean created = publicDir.mkdirs();
            Log.d(TAG, "Directory create: " + publicDir.getAbsolutePath() + ", created=" + created);
        }

        // A file of the same name is overwritten, since FileOutputStream truncates it, unlike
        // MediaStore, which keeps both entries.
        File file = resolveInside(publicDir, filename);

        // 写入文件
        FileOutputStream fos = new FileOutputStream(file);
        try {
            if (isBase64) {
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                fos.write(bytes);
            } else {
                byte[] bytes = data.getBytes("UTF-8");
                fos.write(bytes);
            }
            fos.flush();
        } catch (IOException | RuntimeException e) {
            // Removes the partial file so a failed write leaves no truncated export.
            file.delete();
            throw e;
        } finally {
            fos.close();
        }

        return file.getAbsolutePath();
    }

    /**
     * Fallback方案：保存到应用私有目录
     */
    private String saveToFallback(String filename, String data, Boolean isBase64) throws IOException {
        // The app-specific external directory needs no storage permission, which makes it the last
        // resort.
        File appDir = new File(getContext().getExternalFilesDir(null), "ObriTec");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        File file = resolveInside(appDir, filename);

        FileOutputStream fos = new FileOutputStream(file);
        try {
            if (isBase64) {
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                fos.write(bytes);
            } else {
                byte[] bytes = data.getBytes("UTF-8");
                fos.write(bytes);
            }
            fos.flush();
        } catch (IOException | RuntimeException e) {
            file.delete();
            throw e;
        } finally {
            fos.close();
        }
        return file.getAbsolutePath();
    }

    /**
     * 在目录内解析文件名，结果必须位于该目录之内
     */
    private File resolveInside(File baseDir, String filename) throws IOException {
        // Canonical paths resolve ".." and symlinks, e.g. base ".../ObriTec" with name "../x.json"
        // gives ".../Documents/x.json", which fails the prefix test; a name like "a/b.json"
        // passes, but the write then needs the subfolder to exist.
        File file = new File(baseDir, filename);
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator rejects "../x", a sibling such as "ObriTecX/y", and an empty
        // name that resolves to the directory itself.
        if (!filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid filename: " + filename);
        }
        return file;
    }

    /**
     * 根据文件名获取MIME类型
     */
    private String getMimeType(String filename) {
        // Lowercasing lets "DATA.JSON" match; any extension not listed here, like ".enc", ends as
        // application/octet-stream.
        String lowerName = filename.toLowerCase();
        if (lowerName.endsWith(".json")) return "application/json";
        if (lowerName.endsWith(".enc")) return "application/octet-stream";
        if (lowerName.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (lowerName.endsWith(".png")) return "image/png";
        if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")) return "image/jpeg";
        if (lowerName.endsWith(".pdf")) return "application/pdf";
        if (lowerName.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }
}
