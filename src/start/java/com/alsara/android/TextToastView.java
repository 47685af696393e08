package com.alsara.android;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host side of the start and the tests: Robolectric's toast has no view, while Android gives a
 * text toast its view for apps that target SDK 29, as this one does; this gives it that view.
 */
@Implements(Toast.class)
public class TextToastView extends ShadowToast
{
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration)
    {
        Toast toast = new Toast(context);
        toast.setView(ToastPresenter.getTextToastView(context, text));
        toast.setDuration(duration);
        toast.setText(text);
        return toast;
    }
}
