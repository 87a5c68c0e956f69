package app.actions;

/**
 * One entry of the update manifest: the build's name and number, where its APK lies and the
 * APK's SHA-256 (lowercase hex) that the download must match.
 */
public final class VersionInfo {
    public final String versionName;
    public final int versionCode;
    public final String apkUrl;
    public final String sha256;

    public VersionInfo(String versionName, int versionCode, String apkUrl, String sha256) {
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
    }

    public final String toString() {
        return "VersionInfo(versionName=" + this.versionName + ", versionCode=" + this.versionCode + ", apkUrl=" + this.apkUrl + ")";
    }
}
