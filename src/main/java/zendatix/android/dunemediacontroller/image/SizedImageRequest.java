/*
 * Adds target bounds and a priority to an image request. Both are fixed at construction, and
 * callers read them through the getters, since nothing here applies them.
 */
package zendatix.android.dunemediacontroller.image;

import android.graphics.Rect;
import android.view.View;

public class SizedImageRequest extends ImageRequest {
    private final Rect bounds;
    private final int priority;

    public SizedImageRequest(String key, View view, Rect bounds, int priority) {
        super(key, view);
        this.bounds = bounds;
        this.priority = priority;
    }

    public Rect getBounds() {
        return this.bounds;
    }

    public int getPriority() {
        return this.priority;
    }
}
