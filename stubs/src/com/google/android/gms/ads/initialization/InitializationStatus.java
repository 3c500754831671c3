// Stand-in for Google Mobile Ads' InitializationStatus: the (empty) result handed to OnInitializationCompleteListener.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
