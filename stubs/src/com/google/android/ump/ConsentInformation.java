// Stand-in for Google UMP's ConsentInformation: consent state as the app reads it.
package com.google.android.ump;

public interface ConsentInformation {

    /** Values of getConsentStatus(). */
    final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {
        }
    }

    int getConsentStatus();

    boolean canRequestAds();
}
