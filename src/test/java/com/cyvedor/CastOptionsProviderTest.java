/*
 * Robolectric test that finds the Cast options provider the way the Cast framework does: by the
 * class name in the application's manifest meta-data. It creates the provider through its
 * no-argument constructor and checks the options it returns. It checks the receiver id, then how
 * the image picker chooses as images are added to the metadata.
 */
package com.cyvedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.common.images.WebImage;

import de.talsanor.sportschau.android.TestMainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestMainApplication.class)
public class CastOptionsProviderTest {

    @Test
    public void theManifestsProviderCastsToTheDefaultReceiverAndPicksImagesByType() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // If the meta-data entry is missing, name is null and Class.forName throws, so the test
        // also proves that the manifest entry exists.
        String name = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
        OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
        CastOptions options = provider.getCastOptions(context);
        assertEquals(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID, options.getReceiverApplicationId());

        ImagePicker picker = options.getCastMediaOptions().getImagePicker();
        MediaMetadata metadata = new MediaMetadata();
        // With no images at all, the picker returns null.
        assertNull(picker.onPickImage(metadata, 0));
        metadata.addImage(new WebImage(Uri.parse("https://localhost/poster.jpg")));
        // A single image serves type 1 as well. Once a second image exists, type 0 gets the first
        // image and type 1 the second, so the order of adding matters.
        assertEquals("https://localhost/poster.jpg", picker.onPickImage(metadata, 1).getUrl().toString());
        metadata.addImage(new WebImage(Uri.parse("https://localhost/background.jpg")));
        assertEquals("https://localhost/poster.jpg", picker.onPickImage(metadata, 0).getUrl().toString());
        assertEquals("https://localhost/background.jpg", picker.onPickImage(metadata, 1).getUrl().toString());
    }
}
