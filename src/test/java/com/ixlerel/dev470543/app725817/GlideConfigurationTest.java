/*
 * Checks that the Glide instance built for the test application decodes images as PREFER_ARGB_8888
 * rather than Glide's own default, reading the format through reflection.
 */
package com.ixlerel.dev470543.app725817;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideStartedFromTheManifestDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());

        // Glide 3.7.0 keeps the format it decodes with behind a package-private getter
        // (its own default is PREFER_RGB_565).
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // setAccessible lifts the package access check, so invoke can call the getter from this
        // test's package.
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
