// Stand-in for Google UMP: no consent form exists here, so consent is reported as not required and ads may be requested.
package com.google.android.ump;

import android.content.Context;

public final class UserMessagingPlatform {

    private static final ConsentInformation NOT_REQUIRED = new ConsentInformation() {
        @Override
        public int getConsentStatus() {
            return ConsentStatus.NOT_REQUIRED;
        }

        @Override
        public boolean canRequestAds() {
            return true;
        }
    };

    private UserMessagingPlatform() {
    }

    /** The context may be null (it is not read). */
    public static ConsentInformation getConsentInformation(Context context) {
        return NOT_REQUIRED;
    }
}
