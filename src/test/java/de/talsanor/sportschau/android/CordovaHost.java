/*
 * Plays the JavaScript side of the app's Cordova bridge, so plugins can be driven from a test
 * where the WebView runs no script. The constructor builds the activity, finds its SystemWebView
 * and fetches the bridge secret with gap_init. exec then sends gap: prompts carrying that secret,
 * and answers sends gap_poll: prompts for results produced later. Every prompt's return value is
 * parsed by decode into Answer objects. These collect in one list that answers() and await filter
 * by callback id.
 */
package de.talsanor.sportschau.android;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The JS side of the app's Cordova host under Robolectric (whose WebView runs no script): starts
 * {@link CordovaMainActivity} with the app's res/xml/config.xml and talks to it as cordova.js does, through the
 * WebView's prompt bridge: "gap_init:0" (online-events bridge mode), "gap:" to exec a plugin action and
 * "gap_poll:" to fetch the answers that come later. Answers are decoded from Cordova's message format.
 */
public class CordovaHost {
    /**
     * The origin handed to onJsPrompt with every bridge prompt.
     */
    private static final String ORIGIN = "https://localhost/";

    /** One answer to a callback: status, whether the callback is kept for more, and the payload. */
    public static class Answer {
        public final String callbackId;
        public final String status;
        public final boolean keep;
        public final Object payload;

        Answer(String callbackId, String status, boolean keep, Object payload) {
            this.callbackId = callbackId;
            this.status = status;
            this.keep = keep;
            this.payload = payload;
        }

        @Override public String toString() { return status + (keep ? " (kept)" : "") + " " + payload; }
    }

    public final ActivityController<CordovaMainActivity> controller;
    public final CordovaMainActivity activity;
    public final SystemWebView webView;
    public final PluginManager pluginManager;
    /**
     * The bridge secret returned by gap_init. Every gap: and gap_poll: prompt must carry it, so it
     * is fetched once in the constructor before any exec.
     */
    private final int secret;
    /**
     * All answers ever decoded, for every callback, in arrival order. They are never removed, so
     * answers() returns the full history of an id.
     */
    private final List<Answer> answers = new ArrayList<>();
    /**
     * Shared counter appended to the service name; for example exec("Cast"), then exec("Cast")
     * gives Cast1 and Cast2, so ids never repeat within one host.
     */
    private int callbacks;

    public CordovaHost() {
        // setup() takes the activity through create, start and resume, so the Cordova WebView and
        // its plugins exist before the search below.
        controller = Robolectric.buildActivity(CordovaMainActivity.class).setup();
        activity = controller.get();
        // The SystemWebView is found by searching the decor view tree, since the activity does not
        // hand it out here.
        webView = find(activity.getWindow().getDecorView());
        pluginManager = webView.getCordovaWebView().getPluginManager();
        // Mode 0 selects the online-events bridge mode; the reply is the secret as a decimal
        // string.
        secret = Integer.parseInt(prompt("", "gap_init:0"));
    }

    /** cordova.exec(success, error, service, action, args): returns the callback id the answers carry. */
    public String exec(String service, String action, Object... args) {
        String callbackId = service + (++callbacks);
        // The varargs become a JSON array in order; for example ("x", 42) is sent as ["x",42].
        String arguments = new JSONArray(Arrays.asList(args)).toString();
        // The exec prompt's reply already carries any messages queued synchronously, so it is
        // decoded at once; otherwise those answers would only be seen on a later poll.
        decode(prompt(arguments, "gap:" + new JSONArray().put(secret).put(service).put(action).put(callbackId)));
        return callbackId;
    }

    /** All answers to a callback so far (fetching what is queued first). */
    public List<Answer> answers(String callbackId) {
        // Runs the work pending on the main looper first, so results posted there are queued
        // before the poll fetches them.
        ShadowLooper.idleMainLooper();
        decode(prompt("", "gap_poll:" + secret));
        List<Answer> list = new ArrayList<>();
        for (Answer a : answers) if (a.callbackId.equals(callbackId)) list.add(a);
        return list;
    }

    /** Waits (up to timeoutMs) for a callback's first answer, as JS would for work on another thread. */
    public List<Answer> await(String callbackId, long timeoutMs) throws InterruptedException {
        // Polls every 20 ms until the first answer or the deadline. On timeout it returns whatever
        // is there, possibly an empty list, without throwing.
        long end = System.currentTimeMillis() + timeoutMs;
        while (answers(callbackId).isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
        return answers(callbackId);
    }

    private String prompt(String message, String defaultValue) {
        // The result's confirm callback does nothing; getStringResult returns whatever the chrome
        // client confirmed the prompt with.
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, ORIGIN, message, defaultValue, result);
        return result.getStringResult();
    }

    // Cordova's packed messages: "<length> <message>" one after another; a message is "S|F", keep "1|0", the
    // status, " <callbackId> ", then the payload (s string, n number, T/F boolean, N null, else JSON).
    private void decode(String packed) {
        // A prompt can yield null when nothing is queued; that is treated as no messages.
        if (packed == null) return;
        int i = 0;
        // Messages are read one after another until the string ends or a '*' is reached where a
        // length would begin.
        while (i < packed.length() && packed.charAt(i) != '*') {
            int space = packed.indexOf(' ', i);
            // Example: in "16 S01 Cast1 sready", the length is 16. The message is then "S01 Cast1
            // sready", and i moves past it.
            int length = Integer.parseInt(packed.substring(i, space));
            String m = packed.substring(space + 1, space + 1 + length);
            i = space + 1 + length;
            if (m.charAt(0) != 'S' && m.charAt(0) != 'F') continue;   // JS to evaluate, no plugin answer
            int idStart = m.indexOf(' ');
            int idEnd = m.indexOf(' ', idStart + 1);
            // The digits between the keep flag and the first space are a PluginResult.Status
            // ordinal; "1" gives values()[1], OK.
            String status = PluginResult.Status.values()[Integer.parseInt(m.substring(2, idStart))].name();
            // The callback id sits between the first and second spaces, and the keep flag is the
            // second character ('1' keeps). The rest of the message is the payload; in the example
            // it decodes to "ready".
            answers.add(new Answer(m.substring(idStart + 1, idEnd), status, m.charAt(1) == '1', payload(m.substring(idEnd + 1))));
        }
    }

    private static Object payload(String p) {
        // An empty payload decodes as null.
        switch (p.isEmpty() ? 'N' : p.charAt(0)) {
            case 's': return p.substring(1);
            // 'n' only strips the prefix and falls through, so the number is parsed by JSONTokener
            // below; "n42" gives 42.
            case 'n': p = p.substring(1); break;
            case 'T': return true;
            case 'F': return false;
            case 'N': return null;
        }
        // Any other prefix is taken as JSON text. If it is not valid JSON, the raw text is
        // returned rather than failing the decode.
        try {
            return new JSONTokener(p).nextValue();
        } catch (JSONException e) {
            return p;
        }
    }

    /**
     * Depth-first search from the given view that returns the first SystemWebView found, or null
     * when the tree has none.
     */
    private static SystemWebView find(View v) {
        if (v instanceof SystemWebView) return (SystemWebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SystemWebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
