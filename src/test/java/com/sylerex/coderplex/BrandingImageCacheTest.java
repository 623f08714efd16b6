/*
 * Writes files straight into BrandingImageCache's slot files, with no download involved. It checks
 * decode's power-of-two downsampling, null results for non-images, the logo's size cap, and
 * logoDataUrl's type sniffing and size limit.
 */
package com.sylerex.coderplex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrandingImageCacheTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Writes a blank RGB PNG of the given size. ConfigHostTest also uses it to fill the served
     * folder.
     */
    static void writePng(File file, int width, int height) throws Exception {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    @Test
    public void decodeDownsamplesByPowersOfTwoAndRefusesNonImages() throws Exception {
        File png = BrandingImageCache.cacheFile(app, BrandingImageCache.SLOT_ICON);
        writePng(png, 300, 200);
        // The expected sizes fit a power-of-two sample factor: 2 when 64 is asked (300x200 becomes
        // 150x100), and 4 when 50 is asked (75 wide).
        Bitmap half = BrandingImageCache.decode(png, 64);
        assertEquals(150, half.getWidth());
        assertEquals(100, half.getHeight());
        assertEquals(75, BrandingImageCache.decode(png, 50).getWidth());
        // The icon slot comes back at full width, so at 300 pixels that path does not downsample.
        assertEquals(300, BrandingImageCache.getSlotBitmap(app, BrandingImageCache.SLOT_ICON).getWidth());

        File text = BrandingImageCache.cacheFile(app, BrandingImageCache.SLOT_LOGO);
        Files.write(text.toPath(), "not an image".getBytes());
        // Bytes that are not an image give null rather than an exception.
        assertNull(BrandingImageCache.decode(text, 64));
        // An unreadable logo gives null, which MainActivity treats as having no logo.
        assertNull(BrandingImageCache.getLogoBitmap(app));
        writePng(text, 2048, 2048);
        // A 2048-pixel square logo comes back 1024 wide, so the logo path shrinks large images.
        assertEquals(1024, BrandingImageCache.getLogoBitmap(app).getWidth());
    }

    @Test
    public void logoDataUrlSniffsTheTypeAndCapsTheSize() throws Exception {
        File logo = BrandingImageCache.cacheFile(app, BrandingImageCache.SLOT_LOGO);
        // No logo file gives an empty string, not null.
        assertEquals("", BrandingImageCache.logoDataUrl(app));

        writePng(logo, 4, 4);
        String png = BrandingImageCache.logoDataUrl(app);
        assertTrue(png.startsWith("data:image/png;base64,"));
        // The part after the comma is the file's bytes, unchanged, in base64.
        assertArrayEquals(Files.readAllBytes(logo.toPath()),
                Base64.decode(png.substring(png.indexOf(',') + 1), Base64.DEFAULT));

        // The type is read from the leading bytes, because the slot file name is the same whatever
        // the content.
        Files.write(logo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0});
        assertTrue(BrandingImageCache.logoDataUrl(app).startsWith("data:image/jpeg;base64,"));
        Files.write(logo.toPath(), "GIF89a!".getBytes());
        assertTrue(BrandingImageCache.logoDataUrl(app).startsWith("data:image/gif;base64,"));
        Files.write(logo.toPath(), "RIFF\0\0\0\0WEBPVP8".getBytes());
        assertTrue(BrandingImageCache.logoDataUrl(app).startsWith("data:image/webp;base64,"));

        // Exactly 300 KiB of zeros, which match no checked signature, is still accepted and
        // labelled PNG.
        Files.write(logo.toPath(), new byte[300 * 1024]);
        assertTrue(BrandingImageCache.logoDataUrl(app).startsWith("data:image/png;base64,"));
        Files.write(logo.toPath(), new byte[300 * 1024 + 1]);
        // One byte over the 300 KiB limit gives the empty string.
        assertEquals("", BrandingImageCache.logoDataUrl(app));
    }
}
