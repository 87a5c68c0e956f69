package app.work;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.actions.Endpoints;
import app.actions.VersionInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * The update check: reads the version manifest, downloads the APK it names and checks the file's
 * SHA-256 against the manifest, and builds the installer intent through the app's FileProvider.
 */
public final class UpdateChecker {
    /** Where the last manifest read came from, or why it failed ("<url>: <outcome>"). */
    public static volatile String lastSource;

    private UpdateChecker() {}

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestMethod("GET");
        return conn;
    }

    /** The manifest, or null when it cannot be read (lastSource says why). */
    public static VersionInfo fetchManifest() {
        String url = Endpoints.getUpdateUrl();
        try {
            HttpURLConnection conn = open(url);
            try {
                int code = conn.getResponseCode();
                if (code < 200 || code > 299) {
                    lastSource = url + ": HTTP " + code;
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) body.write(buf, 0, n);
                }
                JSONObject json = new JSONObject(body.toString("UTF-8"));
                int versionCode = json.optInt("versionCode", 0);
                String versionName = json.optString("versionName", "");
                String apk = json.optString("apkUrl", "");
                String sha = json.optString("sha256", "");
                if (versionCode <= 0 || apk.isEmpty() || sha.isEmpty()) {
                    lastSource = url + ": incomplete manifest";
                    return null;
                }
                lastSource = url;
                return new VersionInfo(versionName, versionCode, new URL(new URL(url), apk).toString(), sha.toLowerCase(java.util.Locale.US));
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            lastSource = url + ": " + e.getClass().getSimpleName() + ": " + e.getMessage();
            return null;
        }
    }

    /**
     * Downloads the APK into the cache ("updates" in the FileProvider paths) and keeps it only
     * when its SHA-256 is the manifest's; otherwise the file is deleted and null returned.
     */
    public static File downloadApk(Context context, VersionInfo info) {
        File dir = new File(context.getCacheDir(), "updates");
        dir.mkdirs();
        File file = new File(dir, "obnovan-" + info.versionCode + ".apk");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            HttpURLConnection conn = open(info.apkUrl);
            try {
                int code = conn.getResponseCode();
                if (code < 200 || code > 299) {
                    file.delete();
                    return null;
                }
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        digest.update(buf, 0, n);
                        out.write(buf, 0, n);
                    }
                }
            } finally {
                conn.disconnect();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format("%02x", b & 0xff));
            if (!hex.toString().equals(info.sha256)) {
                file.delete();
                return null;
            }
            return file;
        } catch (Exception e) {
            file.delete();
            return null;
        }
    }

    /** An ACTION_INSTALL_PACKAGE intent for the file, or null when it cannot be served. */
    public static Intent createInstallIntent(Context context, File apk) {
        try {
            Uri uri = FileProvider.getUriForFile(context, "com.renroren.obnovan.fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        } catch (Exception e) {
            return null;
        }
    }
}
