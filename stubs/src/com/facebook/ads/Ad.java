// Stand-in for Facebook Audience Network's Ad: an ad placement.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();
}
