// Stand-in for Google Mobile Ads (not served by a registry): serves no ad; every request fails to load.
package com.google.android.gms.ads;

public class AdRequest
{
    public static class Builder
    {
        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
