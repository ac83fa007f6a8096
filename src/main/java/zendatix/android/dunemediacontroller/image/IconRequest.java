package zendatix.android.dunemediacontroller.image;

import android.graphics.Rect;
import android.widget.ImageView;

import zendatix.android.dunemediacontroller.helper.Dimension;

/**
 * An icon of a folder page cell, with what is needed to place the loaded bitmap in its cell: the
 * cell size, the icon's scale, gravity and offsets, the label height and the icon's padding.
 */
public class IconRequest extends ImageRequest {
    private final Dimension bounds;
    private final double scale;
    private final int gravity;
    private final int iconHeight;
    private final int iconX;
    private final int iconY;
    private final Rect padding;

    public IconRequest(String key, ImageView view, Dimension bounds, double scale, int gravity, int iconHeight,
                       int iconX, int iconY, Rect padding) {
        super(key, view);
        this.bounds = bounds;
        this.scale = scale;
        this.gravity = gravity;
        this.iconHeight = iconHeight;
        this.iconX = iconX;
        this.iconY = iconY;
        this.padding = padding;
    }

    public Dimension getBounds() {
        return this.bounds;
    }

    public double getScale() {
        return this.scale;
    }

    public int getGravity() {
        return this.gravity;
    }

    public int getIconHeight() {
        return this.iconHeight;
    }

    public int getIconX() {
        return this.iconX;
    }

    public int getIconY() {
        return this.iconY;
    }

    public Rect getPadding() {
        return this.padding;
    }
}
