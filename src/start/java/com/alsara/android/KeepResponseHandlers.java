package com.alsara.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Host side of the start and the tests: android-async-http 1.4.4 hands its replies to the main
 * looper through a handler that holds the response handler only weakly, so the JVM's collector
 * can drop a reply before the looper delivers it. This keeps each response handler reachable.
 */
@Implements(value = AsyncHttpResponseHandler.class, isInAndroidSdk = false)
public class KeepResponseHandlers
{
    private static final List<Object> KEPT = Collections.synchronizedList(new ArrayList<Object>());

    @RealObject
    private AsyncHttpResponseHandler real;

    @Implementation
    protected void sendMessage(Message msg)
    {
        KEPT.add(real);
        reflector(HandlerReflector.class, real).sendMessage(msg);
    }

    @ForType(AsyncHttpResponseHandler.class)
    interface HandlerReflector
    {
        @Direct
        void sendMessage(Message msg);
    }
}
