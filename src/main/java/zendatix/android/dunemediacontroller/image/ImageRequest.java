/*
 * Pairs an image key with the view that should show it. The view is held weakly, so a pending load
 * does not keep a discarded view alive, and getView returns null once the view is collected.
 */
package zendatix.android.dunemediacontroller.image;

import android.view.View;

import java.lang.ref.WeakReference;

public class ImageRequest {
    protected String key;
    protected WeakReference<View> viewRef;

    public ImageRequest(String key, View view) {
        this.key = key;
        this.viewRef = new WeakReference<>(view);
    }

    public String getKey() {
        return this.key;
    }

    public View getView() {
        return this.viewRef.get();
    }
}
