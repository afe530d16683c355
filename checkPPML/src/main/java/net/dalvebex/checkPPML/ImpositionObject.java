/*
 * An element of an imposition layout that can be copied as it is, moved by an offset or a
 * transform, and can report whether it lies on the up face.
 */
package net.dalvebex.checkPPML;

import java.awt.geom.AffineTransform;

public interface ImpositionObject {
    public ImpositionObject copy(float dx,float dy);
    public ImpositionObject copy();
    public ImpositionObject copy(AffineTransform transform);
    public boolean onUpFace();
}
