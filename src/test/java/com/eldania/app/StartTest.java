/*
 * Checks a freshly set-up MainActivity: it loads the bundled asset page, keeps the screen on,
 * registers a Bridge as EldaNia, queues its sample runnable on its main handler, and is the
 * package's launch activity.
 */
package com.eldania.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void opensOnTheBundledPage() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) root.getChildAt(1);
        assertEquals("file:///android_asset/eldania.html", shadowOf(web).getLastLoadedUrl());
        // Opening the asset throws if it is not packaged.
        a.getAssets().open("eldania.html").close();
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(shadowOf(web).getJavascriptInterface("EldaNia") instanceof MainActivity.Bridge);
        // Both fields are private, so they are read by reflection.
        Field main = MainActivity.class.getDeclaredField("main"), sample = MainActivity.class.getDeclaredField("sample");
        main.setAccessible(true);
        sample.setAccessible(true);
        assertTrue(((Handler) main.get(a)).hasCallbacks((Runnable) sample.get(a)));
        assertEquals(MainActivity.class.getName(), a.getPackageManager()
                .getLaunchIntentForPackage("com.eldania.app").getComponent().getClassName());
    }
}
