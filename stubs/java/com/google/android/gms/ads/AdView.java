// Stand-in for Google Mobile Ads (not served by a registry): serves no ad; every request fails to load.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener)
    {
        adListener = listener;
    }

    public AdListener getAdListener()
    {
        return adListener;
    }

    public void loadAd(AdRequest request)
    {
        final AdListener listener = adListener;
        if (listener != null)
        {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(LoadAdError.noFill()));
        }
    }
}
