package es.renlavik.telegram.themes;

public class Constants {

    /**
     * Ad requests from this device id are served as test ads.
     */
    public static final String GOOGLE_TEST_ID = "3F2A9C41D7B85E60A1C4F0B9D2E7A356";

    /**
     * Theme server addresses. Every one is built from the system property "themes.server" (a base
     * URL ending in "/"), so a run can point the app at another machine.
     */
    public static class PATHS {
        public static final String TELEGRAM_PATH = System.getProperty("themes.server", "http://203.0.113.10/plus/");
        public static final String TELEGRAM_PATH_NOT_SECURE = TELEGRAM_PATH.replaceFirst("^https://", "http://");
        public static final String TELEGRAM_PATH_THEMES_D = TELEGRAM_PATH + "Themes-D.xml";
        public static final String TELEGRAM_PATH_THEMES_D_BACKUP = TELEGRAM_PATH + "backups/Themes-D.xml";
        public static final String TELEGRAM_PATH_THEMES = TELEGRAM_PATH + "Themes.xml";
        // Telegram's web pages of users and channels (system property "telegram.web", ending in "/")
        public static final String TELEGRAM_WEB = System.getProperty("telegram.web", "https://t.me/");
    }
}
