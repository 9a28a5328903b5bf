/*
 * Runs the bundled eldania.html in HtmlUnit's Chrome mode, with the real Bridge of a
 * Robolectric-launched MainActivity exposed as window.EldaNia, so the page script and the native
 * code are tested together. expose wraps each annotated Bridge method in a Rhino function. The
 * engine subclass installs it whenever a window is initialized, before the page's scripts run.
 * Script that the activity evaluates on its shadow WebView is read back and run in the HtmlUnit
 * page by hand, which stands in for what a real WebView would do.
 */
package com.eldania.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.media3.common.Player;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.htmlunit.BrowserVersion;
import org.htmlunit.Page;
import org.htmlunit.StringWebResponse;
import org.htmlunit.WebClient;
import org.htmlunit.WebWindow;
import org.htmlunit.corejs.javascript.BaseFunction;
import org.htmlunit.corejs.javascript.Context;
import org.htmlunit.corejs.javascript.Scriptable;
import org.htmlunit.corejs.javascript.ScriptableObject;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.javascript.JavaScriptEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The bundled page, run by HtmlUnit, with the launched activity's real Bridge as window.EldaNia. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /** Hands each @JavascriptInterface method to the page, converting arguments as a WebView does. */
    private static void expose(Object bridge, Scriptable window) {
        // A plain JavaScript object created in the window's scope holds the functions.
        Scriptable object = Context.getCurrentContext().newObject(window);
        // getMethods includes inherited public methods; only the annotated ones become visible to
        // the page.
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.isAnnotationPresent(JavascriptInterface.class)) continue;
            // Each function captures its own Method and the bridge, so a call from the page is
            // forwarded to that method by reflection.
            ScriptableObject.putProperty(object, m.getName(), new BaseFunction() {
                @Override public Object call(Context cx, Scriptable scope, Scriptable self, Object[] args) {
                    Class<?>[] types = m.getParameterTypes();
                    Object[] in = new Object[types.length];
                    // Surplus JavaScript arguments are dropped; missing ones leave null in the
                    // Java argument array.
                    for (int i = 0; i < types.length && i < args.length; i++) {
                        // A String parameter gets JavaScript's string conversion, but a Java null
                        // is passed as null. A boolean gets JavaScript truthiness, and any other
                        // parameter gets a Double from number conversion.
                        in[i] = types[i] == String.class ? (args[i] == null ? null : Context.toString(args[i]))
                                : types[i] == boolean.class ? (Object) Context.toBoolean(args[i])
                                : (Object) Context.toNumber(args[i]);
                    }
                    try {
                        // The return value is wrapped for the page's scope, so booleans and
                        // numbers come back as JavaScript values.
                        return Context.javaToJS(m.invoke(bridge, in), scope);
                    } catch (ReflectiveOperationException e) {
                        // Reflection failures, including exceptions thrown inside the bridge
                        // method, are rethrown unchecked, so the script call fails.
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        ScriptableObject.putProperty(window, "EldaNia", object);
    }

    @Test public void aUserEntersAnAddressPlaysItAndStops() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) root.getChildAt(1);
        Object bridge = shadowOf(web).getJavascriptInterface("EldaNia");
        String html;
        // Reads the same asset the activity's WebView loads.
        try (InputStream in = activity.getAssets().open("eldania.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (WebClient client = new WebClient(BrowserVersion.CHROME)) {
            // Subclassed only to hook initialize, which runs for each window as it gets its
            // JavaScript scope.
            JavaScriptEngine engine = new JavaScriptEngine(client) {
                @Override public void initialize(WebWindow window, Page page) {
                    super.initialize(window, page);
                    // ContextFactory.call enters a Rhino context, so Context.getCurrentContext
                    // inside expose is not null.
                    getContextFactory().call(cx -> { expose(bridge, window.getScriptableObject()); return null; });
                }
            };
            client.setJavaScriptEngine(engine);
            // The window is registered before the page loads, so the hook has run by the time the
            // page's scripts start.
            engine.registerWindowAndMaybeStartEventLoop(client.getCurrentWindow());
            // The page gets the same file URL it has inside the app.
            HtmlPage page = (HtmlPage) client.loadWebResponseInto(
                    new StringWebResponse(html, new URL("file:///android_asset/eldania.html")), client.getCurrentWindow());

            // Enter on the page's starting focus makes the page open the Server address dialog
            // through the bridge.
            page.executeJavaScript("dexRemote.key('Enter', false)");
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Server address", shadowOf(dialog).getTitle().toString());
            ((EditText) shadowOf(dialog).getView()).setText("http://media.example/film.mp4");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The activity sends the answer as script to its shadow WebView, which does not run
            // it, so it is replayed here to fill the addr field.
            page.executeJavaScript(shadowOf(web).getLastEvaluatedJavascript());
            assertEquals("http://media.example/film.mp4", ((HtmlInput) page.getElementById("addr")).getValue());

            // Moving right and pressing Enter starts playback, and the state is already BUFFERING
            // when the call returns.
            page.executeJavaScript("dexRemote.key('ArrowRight', false); dexRemote.key('Enter', false)");
            assertEquals(Player.STATE_BUFFERING, ((MainActivity.Bridge) bridge).getStateNative());
            // Lets page timers run for up to 700 ms, so the status text can show Buffering.
            client.waitForBackgroundJavaScript(700);
            assertTrue(page.getElementById("status").getTextContent().contains("Buffering"));
            // The first back is handled by the page and returns true; the second returns false,
            // which is the answer that makes the activity finish.
            assertEquals(true, page.executeJavaScript("dexRemote.back()").getJavaScriptResult());
            assertEquals(false, page.executeJavaScript("dexRemote.back()").getJavaScriptResult());
        }
    }
}
