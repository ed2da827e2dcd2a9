/*
 * Runs the player library's Cast menu through a whole session with two simulated devices and
 * prints what the native side tells the page at each step. emit plays the page's part by posting
 * an event through the page's controller. printSent scans PlayerPage.Scripts.evaluated from a
 * cursor for sendEvent calls, remembers the last device list and counts the new events, so
 * runUntil(() -> printSent() > 0) both waits and prints. select builds its target from that
 * remembered list, so a list must have arrived before a device can be selected.
 */
package de.talsanor.sportschau.android;

import androidx.mediarouter.media.MediaRouter;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.cast.framework.CastSession;

import de.briritra.ardplayer.lib.CastContextInitializer;
import de.briritra.ardplayer.lib.CastNetwork;
import de.briritra.ardplayer.lib.PlayerPage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Start example, Cast part: the player library's Cast menu in an ArdPlayerFragment shown with its
 * cast button. Robolectric has no Google Play services, so {@link CastNetwork} does the Cast
 * framework's part (the shared CastContext and its sessions) and puts two cast devices into the
 * app's media router as routes; {@link PlayerPage} does the web page's part: the page's cast menu
 * emits its events through the bridge, on a thread of its own as the WebView does. This prints the
 * cast menu events the native side sent the page and the player's casting state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerPage.Scripts.class, application = android.app.Application.class)
public class CastExample {

    /**
     * Captures the JSON object of a CastMenu event passed to sendEvent, up to the closing ") }" on
     * the same line.
     */
    private static final Pattern SENT = Pattern.compile("sendEvent\\((\\{\"type\":\"CastMenu\\.[^\\n]*\\})\\) \\}");
    private static final String MC = "{\"id\":\"clip-1\",\"streams\":[{\"kind\":\"main\",\"media\":[{\"url\":\"http://localhost:1/clip.mp4\","
            + "\"mimeType\":\"video/mp4\"}]}],\"meta\":{\"title\":\"Clip\",\"images\":[{\"kind\":\"preview\",\"url\":\"http://localhost:1/image.jpg\"}]}}";

    private int printed;
    /**
     * Payload of the last setCastTargets event, which select searches; it stays empty until a list
     * has arrived.
     */
    private String lastList = "";

    /** Prints what the native side sent the page since the last call; returns how many events. */
    private int printSent() {
        int events = 0;
        for (; printed < PlayerPage.Scripts.evaluated.size(); printed++) {
            Matcher sent = SENT.matcher(PlayerPage.Scripts.evaluated.get(printed));
            if (sent.find()) {
                System.out.println("  page got: " + sent.group(1));
                if (sent.group(1).contains("CastMenu.setCastTargets")) lastList = sent.group(1);
                events++;
            }
        }
        return events;
    }

    private static void emit(PlayerPage page, String payload) {
        // Pulls the type out of the payload's leading type field; for example
        // {"type":"CastMenu.stopCasting"} gives CastMenu.stopCasting. A payload that does not
        // start this way would pass through whole as its own type.
        String type = payload.replaceAll("^\\{\"type\":\"([^\"]*)\".*", "$1");
        System.out.println("  page emits " + payload);
        page.controller("emitEvent", type, payload);
    }

    /** The page's cast menu selects a target object as it got it in the device list. */
    private void select(PlayerPage page, String label) {
        // Matches a flat target object that holds this label, so the object may contain no nested
        // braces; if nothing matches, an empty object is selected.
        Matcher target = Pattern.compile("\\{\"id\":\"[^}]*\"label\":\"" + label + "\"[^}]*\\}").matcher(lastList);
        emit(page, "{\"type\":\"CastMenu.selectCastTarget\",\"target\":" + (target.find() ? target.group() : "{}") + "}");
    }

    private static void printState(PlayerPage page) {
        MediaRouter router = MediaRouter.getInstance(ApplicationProvider.getApplicationContext());
        // Shows both sides of a switch: the route selected in the media router and whether the
        // player is casting.
        System.out.println("  selected route: " + router.getSelectedRoute().getName() + ", player casting: " + page.player.isCasting());
    }

    @Test
    public void castMenuWithTwoDevices() throws Exception {
        try (CastNetwork cast = new CastNetwork()
                .device("living", "Wohnzimmer", "Chromecast", true)
                .device("kitchen", "Küche", "Nest Audio", false)) {
            System.out.println("== the app starts: androidx.startup runs CastContextInitializer ==");
            cast.startApp();
            System.out.println("  receiver application id: " + CastContextInitializer.Companion.getReceiverID());
            System.out.println("== ArdPlayerFragment with the Cast menu; the page loads ==");
            PlayerPage page = PlayerPage.show("{}", MC, true);
            String create = page.load();
            // (?s) lets the match span lines, so only the versionInfo part of the create script is
            // printed; if that part is missing, the whole script is printed.
            System.out.println("  create script: ..." + create.replaceAll("(?s).*(versionInfo: '[^']*').*", "$1") + " ...");
            // Skips the scripts from loading, so the first printSent starts with the device
            // events.
            printed = PlayerPage.Scripts.evaluated.size();

            System.out.println("== two cast devices appear in the network ==");
            cast.publish();
            PlayerPage.runUntil(() -> printSent() > 0);

            System.out.println("== the page sets up its view and scans for devices ==");
            emit(page, "{\"type\":\"Player.SETUP_VIEW\"}");
            PlayerPage.runUntil(() -> printSent() > 0);
            emit(page, "{\"type\":\"CastMenu.requestActiveDiscovery\",\"knownCount\":\"2\"}");
            // printSent runs at once, without waiting, so the number printed is what the discovery
            // request with knownCount 2 sent back.
            System.out.println("  (" + printSent() + " new lists: the page knows both devices)");
            emit(page, "{\"type\":\"CastMenu.requestActiveDiscovery\",\"knownCount\":\"1\"}");
            // With knownCount 1, which is below the two published devices, the test waits for a
            // new list.
            PlayerPage.runUntil(() -> printSent() > 0);

            System.out.println("== the page selects the living-room Chromecast; the Cast framework connects ==");
            select(page, "Wohnzimmer");
            // Printed before connect, so it shows the state that the selection alone brings about.
            printState(page);
            CastSession living = cast.connect();
            PlayerPage.runUntil(() -> printSent() > 0);
            printState(page);

            System.out.println("== the page names a target the native side does not know ==");
            emit(page, "{\"type\":\"CastMenu.selectCastTarget\",\"target\":{\"id\":\"unknown\",\"modelName\":\"Chromecast\","
                    + "\"label\":\"Gast\",\"type\":\"video\",\"available\":true,\"status\":\"\"}}");
            // Counted at once, without waiting; the state printed next shows what the unknown
            // target changed, if anything.
            System.out.println("  (" + printSent() + " events)");
            printState(page);

            System.out.println("== the page switches to the kitchen speaker: the session ends, the new one starts ==");
            select(page, "Küche");
            // The old session ends before the next one connects, so the state is printed between
            // the two sessions.
            cast.disconnect(living);
            PlayerPage.idle();
            printState(page);
            CastSession kitchen = cast.connect();
            PlayerPage.runUntil(() -> printSent() > 0);
            printState(page);

            System.out.println("== the page stops casting ==");
            emit(page, "{\"type\":\"CastMenu.stopCasting\"}");
            cast.disconnect(kitchen);
            PlayerPage.idle();
            printSent();
            printState(page);
        }
    }
}
