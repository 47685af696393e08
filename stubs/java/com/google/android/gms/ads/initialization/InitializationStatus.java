// Stand-in for Google Mobile Ads (not served by a registry): serves no ad; every request fails to load.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus
{
}
