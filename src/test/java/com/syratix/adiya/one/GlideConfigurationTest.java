/*
 * Checks the bitmap format that the app's Glide setup produces. An opaque JPEG is written to the
 * cache directory and loaded through Glide at 8 by 8, and its decoded config must be ARGB_8888.
 */
package com.syratix.adiya.one;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideFromTheManifestDecodesAnOpaqueJpegAsArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File jpeg = new File(context.getCacheDir(), "opaque.jpg");
        // TYPE_INT_RGB has no alpha channel, so the written JPEG is fully opaque.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);

        FutureTarget<Bitmap> target = Glide.with(context).load(jpeg).asBitmap().into(8, 8);
        // Glide answers on the main looper, so the wait runs on another thread.
        Future<Bitmap> bitmap = Executors.newSingleThreadExecutor().submit(() -> target.get());
        // Pumps the main looper until the bitmap arrives, for at most 500 rounds of 10 ms each,
        // about five seconds.
        for (int i = 0; i < 500 && !bitmap.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals(Bitmap.Config.ARGB_8888, bitmap.get().getConfig());
    }
}
