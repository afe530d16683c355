/*
 * Holds a transform and clip rectangle together with the x and y position they apply at; the
 * constructor stores all four values as given, and each getter returns its field directly, so
 * callers share the same transform and rectangle objects.
 */
package net.dalvebex.checkPPML;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/**
 * A VIEW (its TRANSFORM and CLIP_RECT) placed at a Position
 */
public class PositionedView {
    AffineTransform transform;
    Rectangle clipRect;
    double x;
    double y;

    public PositionedView(double x, double y, AffineTransform transform, Rectangle clipRect) {
        this.x = x;
        this.y = y;
        this.transform = transform;
        this.clipRect = clipRect;
    }

    public AffineTransform getTransform() {
        return transform;
    }

    public Rectangle getClipRect() {
        return clipRect;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
