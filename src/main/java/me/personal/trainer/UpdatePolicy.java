package me.personal.trainer;

import java.net.URI;

/**
 * The rules a release from the update server must pass before AppUpdater offers, downloads or
 * installs it.
 */
final class UpdatePolicy {
    private static final String PACKAGE = "me.personal.trainer";
    private static final String HOST = "updates.example";

    private UpdatePolicy() {}

    /**
     * The sha must be exactly 64 lowercase hex digits, the form AppUpdater's digest takes.
     */
    static boolean validMetadata(String packageId, String name, long code, int minSdk, long bytes, String sha) {
        return PACKAGE.equals(packageId) && name != null && !name.isEmpty() && code > 0 && minSdk > 0
                && bytes > 0 && sha != null && sha.matches("[0-9a-f]{64}");
    }

    /**
     * Only https on the update server's own host and port, with no user info, to an .apk file
     * named for this release: its name ends in "-versionName-versionCode.apk".
     */
    static boolean trustedDownload(String url, long code, String name) {
        try {
            URI uri = new URI(url);
            String path = uri.getPath();
            return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443) && path != null
                    && path.substring(path.lastIndexOf('/') + 1).endsWith("-" + name + "-" + code + ".apk");
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean isNewer(long installedCode, long candidateCode, int sdkInt, int minSdk) {
        return candidateCode > installedCode && sdkInt >= minSdk;
    }
}
