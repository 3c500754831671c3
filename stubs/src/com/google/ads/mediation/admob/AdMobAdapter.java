// Stand-in for the AdMob mediation adapter: only its class is used, as the key of AdRequest network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
