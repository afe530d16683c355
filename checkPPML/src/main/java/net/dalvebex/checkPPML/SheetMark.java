/*
 * Holds one mark placed on the front or back of a sheet with its own transform, and draws it by
 * applying that transform around the placed object.
 */
package net.dalvebex.checkPPML;

import java.awt.geom.AffineTransform;
import java.io.IOException;

public class SheetMark
implements ImpositionObject {
    private boolean front;

    private Occurrence mark;

    private AffineTransform transform;

    public SheetMark(boolean front, Occurrence mark, AffineTransform transform) {
        this.front = front;
        this.mark = mark;
        this.transform = transform;
    }

    public ImpositionObject copy() {
        return new SheetMark(front, mark, transform);
    }

    public ImpositionObject copy(float dx, float dy) {
        return copy(AffineTransform.getTranslateInstance(dx, dy));
    }

    public ImpositionObject copy(AffineTransform transform) {
        // The copy gets a new matrix with the given transform applied after the existing one,
        // leaving the original unchanged: copy(10, 0) shifts the mark 10 units along x in the
        // outer space.
        AffineTransform t = new AffineTransform(this.transform);
        t.preConcatenate(transform);
        return new SheetMark(front, mark, t);
    }

    public boolean onUpFace() {
        return front;
    }

    public void display(PDFOutput output, Parser parser) throws IOException {
        output.save();
        output.setupTransform(transform);
        parser.placeObject(output, mark.getObject());
        output.restore();
    }
}
