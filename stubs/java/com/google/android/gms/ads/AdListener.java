// Stand-in for Google Mobile Ads: the listener that an InterstitialAd tells when it closes.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
