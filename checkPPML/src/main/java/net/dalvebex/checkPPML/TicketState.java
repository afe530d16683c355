/*
 * Records the ticket references and ticket sets applied to a scope as a chain. Each state holds
 * one reference or one set, and depend points at the earlier part of the sequence. Writing emits
 * TICKET_REF elements oldest first, and compatible compares two chains starting from their newest
 * entries.
 */
package net.dalvebex.checkPPML;

import java.io.IOException;

public class TicketState
implements XMLSerialisable {
    private TicketState depend;

    private TicketState set;

    private String extIdRef;

    /**
     * A shared marker that sameSequence returns when two sequences differ; it is recognised by
     * identity.
     */
    private static TicketState bad = new TicketState();

    public TicketState() {
        depend = null;
        set = null;
        extIdRef = null;
    }

    public TicketState(TicketState orig) {
        depend = orig.depend;
        set = orig.set;
        extIdRef = orig.extIdRef;
    }

    public void addTicketRef(String id) {
        // If this state already holds an entry, that entry is pushed into a new depend node before
        // it is replaced. For example, addTicketRef("a") then addTicketRef("b") leaves extIdRef as
        // b, with depend holding a.
        if (set != null || extIdRef != null) {
            depend = new TicketState(this);
        }
        set = null;
        extIdRef = id;
    }

    public void addTicketSet(TicketState ref) {
        if (set != null || extIdRef != null) {
            depend = new TicketState(this);
        }
        set = ref;
        extIdRef = null;
    }

    private void writeRefs(XMLWriter stream) throws IOException {
        // Earlier entries are written first, then the references of any set, then this state's own
        // reference.
        if (depend != null) {
            depend.writeRefs(stream);
        }
        if (set != null) {
            set.writeRefs(stream);
        }
        if (extIdRef != null) {
            stream.startElement("TICKET_REF");
            stream.writeAttribute("ExtIdRef", extIdRef);
            stream.endElement("TICKET_REF");
        }
    }

    public void write(XMLWriter stream) throws IOException {
        stream.startElement("TICKET_STATE");
        writeRefs(stream);
        stream.endElement("TICKET_STATE");
    }

    public boolean compatible(TicketState cmp) {
        // A comparison state with no reference and no set places no demand and is always
        // compatible. Otherwise sameSequence must report no remainder.
        if (cmp == null
                || cmp.extIdRef == null && cmp.set == null) {
            return true;
        } else
            return sameSequence(cmp) == null;
    }

    /**
     * Is the sequence up to this point the same as contained in this
     * transmission
     * @param cmp the sequence to compare this
     * @return
     * if the sequences are the same then there is no difference a null is returned
     * if the sequences are different but this is a prefix of cmp then the
     * additional elements are returned
     * if the sequences differ then bad is returned.
     */
    private final TicketState sameSequence(TicketState cmp) {
        TicketState remainder;

        // Matches newest entries first. With this = [a, b] and cmp = [a, b], b matches, then a
        // matches a with nothing left, giving null. With cmp = [b] alone, the leftover a is
        // returned. With this = [a] and cmp = [a, b], a and b differ, so bad is returned.
        if (cmp == null || this == bad) {
            return this;
        } else if (extIdRef != null) {
            if (cmp.extIdRef != null) {
                if (extIdRef.equals(cmp.extIdRef)) {
                    if (cmp.depend == null) {
                        return depend;
                    } else if (depend == null) {
                        return bad;
                    } else {
                        return depend.sameSequence(cmp.depend);
                    }
                } else {
                    return bad;
                }
            } else {
                remainder = sameSequence(cmp.set);
                if (remainder == null) {
                    if (cmp.depend == null) {
                        return null;
                    } else {
                        return bad;
                    }
                } else {
                    return remainder.sameSequence(cmp.depend);
                }
            }
        } else {
            remainder = cmp.sameSequence(set);
            if (remainder == null) {
                if (depend == null) {
                    return null;
                } else {
                    return depend;
                }
            } else if (depend == null) {
                return bad;
            } else {
                return depend.sameSequence(remainder);
            }
        }
    }
}
