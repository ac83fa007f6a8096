/*
 * Pairs a loaded Bitmap with the ImageRequest it answers, and exposes that request through three
 * accessors split by its runtime type.
 */
package zendatix.android.dunemediacontroller.events;

import android.graphics.Bitmap;

import zendatix.android.dunemediacontroller.image.ImageRequest;
import zendatix.android.dunemediacontroller.image.IconRequest;
import zendatix.android.dunemediacontroller.image.SizedImageRequest;

public class ArtworkEvent {

    private final ImageRequest source;
    private final Bitmap bitmap;

    public ArtworkEvent(ImageRequest source, Bitmap bitmap) {
        this.source = source;
        this.bitmap = bitmap;
    }

    /**
     * Returns the source only when it is neither an IconRequest nor a SizedImageRequest: an
     * IconRequest source makes getIconRequest non-null, so this returns null, while a plain
     * ImageRequest is returned here.
     */
    public ImageRequest getSource() {
        return (getSizedImageRequest() == null && getIconRequest() == null) ? source : null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public IconRequest getIconRequest() {
        return (source instanceof IconRequest) ? (IconRequest)source : null;
    }

    public SizedImageRequest getSizedImageRequest() {
        return (source instanceof SizedImageRequest) ? (SizedImageRequest)source : null;
    }
}
