// Stand-in for Google Mobile Ads (not served by a registry): serves no ad; every request fails to load.
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void onAdLoaded()
    {
    }

    public void onAdFailedToLoad(LoadAdError adError)
    {
    }
}
