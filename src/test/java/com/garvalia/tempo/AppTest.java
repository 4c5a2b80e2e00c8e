package com.garvalia.tempo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import stand.ParentServer;

/** Shared by the tests: the stand-in server, waiting on the main looper, and reading screens. */
abstract class AppTest {
    static ParentServer server;

    @BeforeClass public static void startServer() throws IOException {
        server = ParentServer.start(ParentServer.PORT);
    }

    @AfterClass public static void stopServer() {
        server.stop();
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return ctx().getSharedPreferences(PolicyStore.PREFS, Context.MODE_PRIVATE);
    }

    /** Runs the main looper until done holds; the app's calls answer on other threads. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** One call through the app's own client; the answer's body, or {} without one. */
    static JSONObject call(String method, String path, JSONObject body, String token) {
        JSONObject[] out = new JSONObject[1];
        new ApiClient(ctx()).call(method, path, body, token,
                (ok, data, msg) -> out[0] = data == null ? new JSONObject() : data);
        await(() -> out[0] != null);
        return out[0];
    }

    /** Registers a device with the stand-in and keeps its credentials as the app does. */
    static String register() {
        JSONObject d = call("POST", "/device/register", new JSONObject(), null);
        prefs().edit().putString("device_token", d.optString("device_token"))
                .putString("device_id", d.optString("device_id")).apply();
        return d.optString("device_id");
    }

    static JSONObject record(String deviceId) {
        return call("GET", "/parent/device?device_id=" + deviceId, null, null);
    }

    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static View screen(Activity a) {
        return a.getWindow().getDecorView();
    }

    static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Clicks the view that shows text, or the nearest parent that listens for clicks. */
    static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) fail("no view shows " + text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
