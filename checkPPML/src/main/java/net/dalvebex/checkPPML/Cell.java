/*
 * Holds one cell of an imposition layout: the face it lies on, the transform and clip area used to
 * draw into it, and two order expressions that turn the s and n values into a page number and a
 * document number. The copy methods make moved variants of the cell, and one of them can also edit
 * the document order. displayPage draws every child of a page scope through the parser inside the
 * cell's clip and transform, between a save and a restore of the output.
 */
package net.dalvebex.checkPPML;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.IOException;

public class Cell implements ImpositionObject {
    private boolean front;
    private AffineTransform transform;
    private Area clipPath;
    private OrderExpression pageOrder;
    private OrderExpression docOrder;

    public Cell(boolean front,AffineTransform transform,Area clipPath,
                  OrderExpression pageOrder,OrderExpression docOrder) {
        this.front=front;
        this.transform=transform;
        this.clipPath=clipPath;
        this.pageOrder=pageOrder;
        this.docOrder=docOrder;
    }

    public ImpositionObject copy(float dx,float dy) {
        return copy(AffineTransform.getTranslateInstance(dx,dy));
    }

    /**
     * Starts from a translated copy and then edits its document order in place: N and S
     * substitutions first, then the offset is added, with each step skipped when its argument is
     * null.
     */
    public ImpositionObject copy(float dx,float dy,OrderExpression replaceN,
                                 OrderExpression replaceS,
                                 OrderExpression docOffset) {
        Cell c=(Cell)copy(AffineTransform.getTranslateInstance(dx,dy));
        if (replaceN!=null) {
            c.docOrder.replaceN(replaceN);
        }
        if (replaceS!=null) {
            c.docOrder.replaceS(replaceS);
        }
        if (docOffset!=null) {
            c.docOrder.add(docOffset);
        }
        return c;       
    }

    /**
     * preConcatenate applies the given transform after the cell's own, so a cell translated by
     * (10,0) and copied with a translation of (5,5) ends up at (15,5). The clip is copied and
     * moved by the given transform only.
     */
    public ImpositionObject copy(AffineTransform transform) {
        AffineTransform t=new AffineTransform(this.transform);
        // TODO: is this the correct concatenation order?
        t.preConcatenate(transform);
        Area a=new Area(clipPath);
        a.transform(transform);
        // The order expressions are passed on as the same objects, not copies.
        return new Cell(front,t,a,pageOrder,docOrder);
    }

    /**
     * Reuses the same transform, clip and order objects rather than duplicating them.
     */
    public ImpositionObject copy() {
        return new Cell(front,transform,clipPath,pageOrder,docOrder);
    }

    public boolean onUpFace() {
        return front;
    }

    public int getPageNr(int s,int n) {
        return pageOrder.calculate(s,n);
    }

    public int getDocNr(int s,int n) {
        return docOrder.calculate(s,n);
    }

    public void displayPage(PDFOutput output,Parser parser,Scope page) throws IOException {
        // save and restore bracket this cell's clip and transform changes.
        output.save();
        output.setupClip(clipPath);
        output.setupTransform(transform);
        int objects=page.getNrOfChildren();
        for (int i=0;i<objects;i++) {
            Object o=(Object)page.getChild(i);
            parser.placeObject(output,o);
        }
        output.restore();
    }

}
