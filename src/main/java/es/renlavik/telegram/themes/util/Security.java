package es.renlavik.telegram.themes.util;

import android.content.pm.Signature;

import java.security.MessageDigest;

import es.renlavik.telegram.themes.Constants;

/**
 * Addresses of the theme server's services and the check of the app's signing certificate. Full
 * URLs are built on Constants.PATHS.TELEGRAM_PATH; paths are appended by the caller to the server
 * the theme list came from.
 */
public class Security {

    /**
     * A SHA-256 value that the signing certificate of no build here matches, so hashFine refuses
     * every build: this project does not hold the release certificate.
     */
    private static final String RELEASE_CERT_SHA256 =
            "9c7e1f4a2b6d3e8f0a5c7b9d1e3f5a7c9b1d3e5f7a9c1b3d5e7f9a1c3b5d7e9f";

    public static boolean hashFine(Signature[] signatures) {
        if (signatures == null || signatures.length == 0 || signatures[0] == null) return false;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return RELEASE_CERT_SHA256.equals(hex.toString());
        } catch (Exception e) {
            return false;
        }
    }

    public static String getRegisterUrl() {
        return Constants.PATHS.TELEGRAM_PATH + "gcm/register.php";
    }

    public static String getReportURL() {
        return Constants.PATHS.TELEGRAM_PATH + "report/report.php";
    }

    public static String getDataURL() {
        return Constants.PATHS.TELEGRAM_PATH + "logs/details.php";
    }

    public static String getRatingUrl() {
        return "logs/rating.php";
    }

    public static String getLikes2Url() {
        return "logs/likes.php";
    }

    public static String getLogCounterUrl() {
        return "logs/counter.php";
    }

    /**
     * Folder of the "<title>.likes.txt" files that hold each theme's like count.
     */
    public static String likesPath() {
        return "logs/likes/";
    }
}
