package com.cynorix.isd.uno_next.stubs;

import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host, not for the app: android-gif-drawable decodes GIFs in a native library
 * that exists only on Android. This Robolectric shadow of pl.droidsonroids.gif.GifViewUtils
 * (package-private in the AAR) makes setResource report "not a GIF", so GifImageView falls back to
 * the plain ImageView path and shows the resource as an ordinary drawable. Registered in
 * src/test/resources/robolectric.properties.
 */
@Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
public class ShadowGifViewUtils {

    /** Real signature: static boolean setResource(ImageView view, boolean isSrc, int resId). */
    @Implementation
    protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
        return false;
    }
}
