/*
 * Models a tree of nested scopes, each with its parent and its ordered children, used to resolve
 * names of occurrences, resources and ticket sets, and to write the tree as XML. Lookups start at
 * the current scope and walk up through the parents. Definitions may name an enclosing scope by
 * its scope string; they are passed upward until a scope with that string takes them. A new scope
 * copies its parent's ticket state and registers itself as the parent's child, so children must be
 * built under a parent that already exists.
 */
package net.dalvebex.checkPPML;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class Scope implements XMLSerialisable {
    /**
     * This is a list of the resources that are used within a given scope.
     */
    Vector requiredResources;

    String level;

    String scope;

    String label;

    Scope parent;

    Vector children;

    /**
     * Occurrences keyed by name and filled by addOccurrence; a second definition of the same name
     * in one scope throws.
     */
    Map objects;

    /**
     * Shared by addResource, which keys by the caller's name, and requireResource, which keys by
     * type, a colon and the resource name.
     */
    Map resources;

    TicketState ticketState;

    Map ticketSets;

    int copies;

    /**
     * Null means the box is not set in this scope, so the getter falls back to the nearest
     * ancestor that has one.
     */
    double[] trimBox;

    double[] bleedBox;

    /**
     * A null parent makes this a root scope.
     */
    public Scope(Scope parent, String level, String scope, String label) {
	this.parent = parent;
	this.level = level;
	this.label = label;
	this.scope = scope;
	children = new Vector();
	objects = new HashMap();
	resources = new HashMap();
	if (parent != null) {
            parent.addChild(this);
        }
	requiredResources = new Vector();

	if (parent != null) {
	    // A copy is taken so that ticket references added in this scope change this scope's state
	    // fields and not the parent's.
	    ticketState = new TicketState(parent.ticketState);
	} else {
	    ticketState = new TicketState();
	}
	ticketSets = new HashMap();
	copies = 1;
	trimBox = null;
	bleedBox = null;

	// A missing label defaults to the scope's 1-based position among its siblings, because
	// addChild has already run: a scope created as its parent's third child gets the label "3". A
	// root gets an empty label.
	if (this.label == null) if (parent != null) {
            this.label = String.valueOf(parent.children.size());
        } else {
            this.label = "";
        }
    }

    public double[] getTrimBox() {
        // Walks up the parents until a scope with a trim box is found, and returns null when no
        // scope in the chain has one.
        if (trimBox == null && parent != null) {
            return parent.getTrimBox();
        } else {
            return trimBox;
        }
    }

    public double[] getBleedBox() {
        if (bleedBox == null && parent != null) {
            return parent.getBleedBox();
        } else {
            return bleedBox;
        }
    }

    public void setTrimBox(double[] trimBox) {
        this.trimBox = trimBox;
    }

    public void setBleedBox(double[] bleedBox) {
        this.bleedBox = bleedBox;
    }

    public void setCopies(int count) {
        copies = count;
    }

    public int getCopies() {
        return copies;
    }

    public int getNrOfChildren() {
        return children.size();
    }

    public XMLSerialisable getChild(int i) {
        return (XMLSerialisable) children.get(i);
    }

    public TicketState getTicketState() {
        return ticketState;
    }

    public Scope getParent() {
        return parent;
    }

    void addChild(XMLSerialisable child) {
        children.add(child);
    }

    /**
     * Add information about PCO or NES occurrences in a scope
     * @param name
     * @param environment
     * @param scope
     * @param occurrence
     */
    public void addOccurrence(String name, String environment, String scope, Occurrence occurrence) {
        // A null scope name, or one equal to this scope's name, defines the occurrence here. Any
        // other name is handed to the parent, and reaching the root without a match throws.
        if (this.scope.equals(scope) || scope == null) {
            if (objects.get(name) != null)
                throw new RuntimeException("Redefinition of "
                        + name + " in scope "
                        + this.scope + " specified");
            objects.put(name, occurrence);
        } else if (parent != null)
            parent.addOccurrence(name, environment, scope, occurrence);
        else
            throw new RuntimeException("Unknown scope "
                    + scope + " specified");
    }

    /**
     * Find information about PCO or NES occurrence in a scope
     * @param name
     * @param environment
     */
    public Occurrence findOccurrence(String name, String environment) {
        // Searches this scope first and then each ancestor, returning the nearest definition of
        // the name.
        Occurrence o;

        o = (Occurrence) objects.get(name);
        if (o != null && environment == null) {
            return o;
        } else if (parent != null) {
            return parent.findOccurrence(name, environment);
        } else {
            return null;
        }
    }

    public void requireResource(Resource resource) {
        // The type:name key lets resources of different types share a name, so font F1 and image
        // F1 get distinct keys.
        String key = resource.getType() + ":" + resource.getName();
        Resource old = (Resource) resources.get(key);

	if (old != null) {
            throw new RuntimeException(resource.getType() + " " + resource.getName()
                    + " already defined in scope "
                    + scope);
	} else {
            resources.put(key, resource);
        }
        // Keeps, in order, what this scope itself requires; the setDependencies walks read this
        // list.
        requiredResources.add(resource);
    }

    /**
     * Resolves each type:name key to the innermost scope that requires it. The first loop claims
     * keys not yet claimed by a nearer scope, the recursion lets ancestors claim the rest, and the
     * last loop adds only the resources this scope won. Example: a child requires font:A, and its
     * parent requires font:A and image:B. The parent adds image:B, then the child adds its own
     * font:A, and the parent's font:A is skipped.
     */
    private void setDependencies(Object object, Map defined) {
        Resource child;
        String key;

        for (int i = 0; i < requiredResources.size(); i++) {
            child = (Resource) requiredResources.get(i);
            key = child.getType() + ":" + child.getName();
            if (defined.get(key) == null) {
                defined.put(key, child);
            }
        }
        if (parent != null) {
            parent.setDependencies(object, defined);
        }
        for (int i = 0; i < requiredResources.size(); i++) {
            child = (Resource) requiredResources.get(i);
            key = child.getType() + ":" + child.getName();
            if (defined.get(key) == child) {
                object.addDependency(child);
            }
        }
    }

    /**
     * Starts the walk with an empty map of claimed keys.
     */
    public void setDependencies(Object object) {
        setDependencies(object, new HashMap());
    }

    /**
     * Works the same way as the overload above, but adds the winning resources as dependencies of
     * a resource.
     */
    private void setDependencies(Resource resource, Map defined) {
        Resource child;
        String key;

        for (int i = 0; i < requiredResources.size(); i++) {
            child = (Resource) requiredResources.get(i);
            key = child.getType() + ":" + child.getName();
            if (defined.get(key) == null) {
                defined.put(key, child);
            }
        }
        if (parent != null) {
            parent.setDependencies(resource, defined);
        }
        for (int i = 0; i < requiredResources.size(); i++) {
            child = (Resource) requiredResources.get(i);
            key = child.getType() + ":" + child.getName();
            if (defined.get(key) == child) {
                resource.addDependency(child);
            }
        }
    }

    public void setDependencies(Resource resource) {
        setDependencies(resource, new HashMap());
    }

    /**
     * Add information about a resource in the scope
     * @param resource
     * @param name
     * @param environment
     * @param scope
     *
     * When the resource is declared this call makes sure that it is
     * visible from other places
     */
    public void addResource(Resource resource, String name, String environment, String scope) {
        // Uses the same upward delegation as addOccurrence. The duplicate check uses the given
        // name, not requireResource's type:name key.
        if (scope == null || scope.equals(this.scope)) {
            if (resources.get(name) != null)
                throw new RuntimeException("Redefinition of resource "
                        + resource.getName() + " in scope "
                        + this.scope + " specified");
            resources.put(name, resource);
        } else if (parent != null)
            parent.addResource(resource, name, environment, scope);
        else
            throw new RuntimeException("Unknown scope "
                    + scope + " specified for resource " + name);
    }

    /**
     * Uses the same upward search as findOccurrence, over the names stored in resources.
     */
    public Resource findResource(String name, String environment) {
        Resource r;

        r = (Resource) resources.get(name);
        if (r != null && environment == null) {
            return r;
        } else if (parent != null) {
            return parent.findResource(name, environment);
        } else {
            return null;
        }
    }

    /**
     * Writes an element named by level with its Label, then any subclass attributes, then each
     * child in insertion order. Attributes must come before the children, because the writer only
     * accepts them while the start tag is open.
     */
    public void write(XMLWriter stream) throws IOException {
	stream.startElement(level);
	if (label != null) {
            stream.writeAttribute("Label", label);
        }
	writeAttributes(stream);
        writeChildren(stream);
	stream.endElement(level);
    }

    /**
     * An empty hook for subclasses to add attributes to their element; it runs while the start tag
     * is still open.
     */
    protected void writeAttributes(XMLWriter stream) throws IOException {
    }

    protected void writeChildren(XMLWriter stream) throws IOException {
        XMLSerialisable child;

	for (int i = 0; i < children.size(); i++) {
	    child = (XMLSerialisable) children.get(i);
	    child.write(stream);
	}
    }

    public TicketState findTicketSet(String name) {
	TicketState ts;

	// Returns the nearest ticket set with this name, from this scope up to the root, or null if
	// there is none.
	if ((ts = (TicketState) ticketSets.get(name)) != null)
	    return ts;
	if (parent != null)
	    return parent.findTicketSet(name);
	return null;
    }

    public void addTicketSet(String name, TicketState state) {
	// A name may be defined once per scope, but a child may reuse an ancestor's name, and
	// findTicketSet then returns the child's set.
	if (ticketSets.get(name) != null)
	    throw new RuntimeException("Ticket set with name " + name
				       + " already defined in scope " + scope);
	ticketSets.put(name, state);
    }
}
