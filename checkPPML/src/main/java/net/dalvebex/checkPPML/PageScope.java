/*
 * Holds a page-level PAGE scope together with its blend colour space and knockout flag. When
 * serialised, the ticket state is written before the inherited children. The attributes are the
 * required trim box, an optional bleed box and these two flags.
 */
package net.dalvebex.checkPPML;

import java.io.IOException;

public class PageScope extends Scope {
    String blendColorSpace;
    boolean knockout;

    public PageScope(Scope parent, String label, String blendColorSpace,
                     boolean knockout) {
        super(parent, "PAGE", "Page", label);
        this.blendColorSpace = blendColorSpace;
        this.knockout = knockout;
    }

    public String getBlendColorSpace() {
        return blendColorSpace;
    }

    public boolean getKnockout() {
        return knockout;
    }

    /**
     * The ticket state goes first so it precedes the inherited children inside the element.
     */
    protected void writeChildren(XMLWriter stream) throws IOException {
        ticketState.write(stream);
        super.writeChildren(stream);
    }

    /**
     * A null trim box is rejected with a RuntimeException. Each box is written as four
     * space-separated numbers in array order, so {0,0,595,842} gives "0.0 0.0 595.0 842.0".
     * BlendColorSpace is written only when set, and KnockOut always as true or false.
     */
    protected void writeAttributes(XMLWriter stream) throws IOException {
        double[] pageTrimBox = getTrimBox();
        if (pageTrimBox == null)
            throw new RuntimeException("The trimbox on a page is not " +
                                       "allowed to be null");
        stream.writeAttribute("TrimBox", pageTrimBox[0] + " " + pageTrimBox[1] +
                " " + pageTrimBox[2] + " " + pageTrimBox[3]);
        double[] pageBleedBox = getBleedBox();
        if (pageBleedBox != null)
            stream.writeAttribute("BleedBox", pageBleedBox[0] + " " +
                                             pageBleedBox[1] + " " +
                                             pageBleedBox[2] + " " +
                                             pageBleedBox[3]);
        if (blendColorSpace != null) {
            stream.writeAttribute("BlendColorSpace", blendColorSpace);
        }
        stream.writeAttribute("KnockOut", Boolean.toString(knockout));
    }
}
