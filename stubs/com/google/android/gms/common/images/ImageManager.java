// Stand-in for Google Play services' ImageManager: not the real SDK, which is not served here.
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

/** Loads images; the stand-in only loads the given drawable resource, synchronously. */
public class ImageManager {

    public interface OnImageLoadedListener {
        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }

    private final Context context;

    private ImageManager(Context context) {
        this.context = context;
    }

    public static ImageManager create(Context context) {
        return new ImageManager(context);
    }

    /** Loads drawable resource resId (the uri is not fetched) and hands it to the listener at once. */
    public void loadImage(OnImageLoadedListener listener, Uri uri, int resId) {
        Drawable drawable = context.getDrawable(resId);
        listener.onImageLoaded(uri, drawable, true);
    }
}
