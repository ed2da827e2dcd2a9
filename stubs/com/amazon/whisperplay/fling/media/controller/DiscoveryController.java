// Stand-in for the Amazon Fling SDK's DiscoveryController (not served). There is no network to search here: the
// players it finds are the stand-in devices switched on with switchOn(serviceId, player), as a Fire TV offering that
// service would be found; switchOff(player) loses it again. Listeners hear of players on the main thread, after the
// call, as from the SDK's discovery thread.
package com.amazon.whisperplay.fling.media.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryController {
    public interface IDiscoveryListener {
        void playerDiscovered(RemoteMediaPlayer player);

        void playerLost(RemoteMediaPlayer player);

        void discoveryFailure();
    }

    private static final Map<RemoteMediaPlayer, String> devices = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final List<DiscoveryController> started = new CopyOnWriteArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String serviceId;
    private IDiscoveryListener listener;

    public DiscoveryController(Context context) {
    }

    /**
     * Calling start again only moves this controller to the end of the list and posts every
     * matching device again. Nothing here ever calls discoveryFailure, which the SDK calls when
     * discovery fails.
     */
    public void start(String serviceId, IDiscoveryListener listener) {
        this.serviceId = serviceId;
        this.listener = listener;
        started.remove(this);
        started.add(this);
        for (Map.Entry<RemoteMediaPlayer, String> device : new ArrayList<>(devices.entrySet())) {
            if (device.getValue().equals(serviceId)) discovered(device.getKey());
        }
    }

    public static void switchOn(String serviceId, RemoteMediaPlayer player) {
        devices.put(player, serviceId);
        for (DiscoveryController c : started) {
            if (serviceId.equals(c.serviceId)) c.discovered(player);
        }
    }

    public static void switchOff(RemoteMediaPlayer player) {
        String serviceId = devices.remove(player);
        for (DiscoveryController c : started) {
            if (serviceId != null && serviceId.equals(c.serviceId)) {
                final IDiscoveryListener listener = c.listener;
                c.handler.post(() -> listener.playerLost(player));
            }
        }
    }

    private void discovered(RemoteMediaPlayer player) {
        final IDiscoveryListener listener = this.listener;
        handler.post(() -> listener.playerDiscovered(player));
    }
}
