/*
 * Supplies Cast framework options: the default media receiver application, a media notification
 * and an image picker. The notification's actions and its compact view are chosen from the current
 * cast session each time the framework asks for them. A queue of more than one item gets skip
 * controls, photo media gets only toggle and stop, and anything else gets rewind and forward. Each
 * list and its compact indices must stay aligned, because the indices point into the list returned
 * for the same case.
 */
package com.cyvedor;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationAction;
import com.google.android.gms.cast.framework.media.NotificationActionsProvider;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused")
public class CastOptionsProvider implements OptionsProvider {


    @Override
    public CastOptions getCastOptions(Context context) {
        NotificationOptions notificationOptions =
                new NotificationOptions.Builder()
                        .setNotificationActionsProvider(
                                new NotificationActionsProvider(context) {
                                    @Override
                                    public List<NotificationAction> getNotificationActions() {
                                        // The queue check comes first, so a photo inside a
                                        // multi-item queue still gets the skip layout.
                                        if (hasQueue()) {
                                            // Queue layout: index 0 is previous, 1 toggle, 2 next
                                            // and 3 stop casting.
                                            return Arrays.asList(
                                                    new NotificationAction.Builder()
                                                            .setAction(MediaIntentReceiver.ACTION_SKIP_PREV)
                                                            .build(),
                                                    new NotificationAction.Builder()
                                                            .setAction(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK)
                                                            .build(),
                                                    new NotificationAction.Builder()
                                                            .setAction(MediaIntentReceiver.ACTION_SKIP_NEXT)
                                                            .build(),
                                                    new NotificationAction.Builder()
                                                            .setAction(MediaIntentReceiver.ACTION_STOP_CASTING)
                                                            .build()
                                            );
                                        } else if (isPhoto()) {
                                            // Photo layout: index 0 is toggle and 1 is stop
                                            // casting.
                                            return Arrays.asList(
                                                        new NotificationAction.Builder()
                                                                .setAction(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK)
                                                                .build(),
                                                        new NotificationAction.Builder()
                                                                .setAction(MediaIntentReceiver.ACTION_STOP_CASTING)
                                                                .build()
                                                );
                                        } else  {
                                            // Default layout, also used when there is no session:
                                            // index 0 is rewind, 1 toggle, 2 forward and 3 stop
                                            // casting.
                                            return Arrays.asList(
                                                    new NotificationAction.Builder()
                                                            .setAction(MediaIntentReceiver.ACTION_REWIND)
                                                            .build(),
                                                    new NotificationAction.Builder()
                                                            .setAction(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK)
                                                            .build(),
                                                    new NotificationAction.Builder()
                                                            .setAction(MediaIntentReceiver.ACTION_FORWARD)
                                                            .build(),
                                                    new NotificationAction.Builder()
                                                            .setAction(MediaIntentReceiver.ACTION_STOP_CASTING)
                                                            .build()
                                                );
                                        }
                                    }

                                    @Override
                                    public int[] getCompactViewActionIndices() {
                                        if (hasQueue()) {
                                            // Picks toggle and next from the queue list.
                                            return new int[] {1, 2};
                                        } else if (isPhoto()) {
                                            // Both photo actions fit in the compact view.
                                            return new int[] {0, 1};
                                        } else {
                                            // Toggle and stop casting from the default list, which
                                            // leaves rewind and forward out of the compact view.
                                            return new int[] {1, 3};
                                        }
                                    }

                                    private boolean hasQueue() {
                                        // Each call reads the current session afresh from the
                                        // shared CastContext, so the answer follows whatever
                                        // session is active at that moment.
                                        CastSession session = CastContext.getSharedInstance(getApplicationContext()).getSessionManager().getCurrentCastSession();
                                        if(session == null) {
                                            return false;
                                        }
                                        RemoteMediaClient remoteMediaClient = session.getRemoteMediaClient();

                                        // A single-item queue counts as no queue, and any null
                                        // along the chain yields false.
                                        return remoteMediaClient != null &&
                                                remoteMediaClient.getMediaStatus() != null &&
                                                remoteMediaClient.getMediaStatus().getQueueItemCount() > 1;
                                    }

                                    private boolean isPhoto() {
                                        CastSession session = CastContext.getSharedInstance(getApplicationContext()).getSessionManager().getCurrentCastSession();
                                        if(session == null) {
                                            return false;
                                        }
                                        RemoteMediaClient remoteMediaClient = session.getRemoteMediaClient();

                                        // Each link of the status, media info and metadata chain
                                        // is null-checked before the media type is compared with
                                        // MEDIA_TYPE_PHOTO.
                                        return remoteMediaClient != null &&
                                                remoteMediaClient.getMediaStatus() != null &&
                                                remoteMediaClient.getMediaStatus().getMediaInfo() != null &&
                                                remoteMediaClient.getMediaStatus().getMediaInfo().getMetadata() != null &&
                                                remoteMediaClient.getMediaStatus().getMediaInfo().getMetadata().getMediaType() == MediaMetadata.MEDIA_TYPE_PHOTO;
                                    }
                                })
                        .build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setImagePicker(new ImagePickerImpl())
                .setNotificationOptions(notificationOptions)
                .build();
        // The default media receiver application id is used instead of a custom receiver.
        return new CastOptions.Builder()
                .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // No session providers are supplied beyond the Cast one.
        return null;
    }


    private static class ImagePickerImpl extends ImagePicker {
        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata, int type) {
            // Returns null when there is no metadata or it has no images, so no image is offered.
            if ((mediaMetadata == null) || !mediaMetadata.hasImages()) {
                return null;
            }
            List<WebImage> images = mediaMetadata.getImages();
            // With one image, that image is used for every type. With two or more, type 0 takes
            // the first and any other type takes the second; for example, three images with type 2
            // give images.get(1).
            if (images.size() == 1) {
                return images.get(0);
            } else {
                if (type == 0) {
                    return images.get(0);
                } else {
                    return images.get(1);
                }
            }
        }
    }

}
