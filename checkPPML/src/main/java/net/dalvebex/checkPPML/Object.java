/*
 * Represents one placed item of the output tree, its kind fixed by the constructor used: a leaf
 * OBJECT with file details, a GROUP that gathers children, a SOFTMASK with an opacity, or a
 * GROUP_REF/OBJECT_REF naming a copy of another item. isRef, isGroup and write branch on that
 * element name. setView, or the constructor taking a PositionedView, maps clip and transform into
 * a view, and addObject unions each child's shifted clip into a group's clip. write emits
 * attributes, then the soft mask, children, files and resources in that order. Copies share the
 * files, resources and children vectors with their source but get their own clip and transform.
 */
package net.dalvebex.checkPPML;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class Object implements XMLSerialisable {
  
	/**
	 * Raw vector of File entries added by addDependency; write casts each to XMLSerialisable, and
	 * items copied from this one share the same vector.
	 */
	Vector files;
	Vector resources;
	String elementName;
	protected String name;
	protected String environment;
	String format;
	double width;
    double height;
	double x;
	double y;
    Area clip;
	AffineTransform transform;
    String checksum;
    int index;
    String fileName;
    String location;
    /**
     * Stays -1 until setPSIndex; any value of 0 or more makes hasCompatibleContext return true
     * without comparing anything.
     */
    int psIndex;
    String blendMode;
    String transparency;
    boolean isolated;
    boolean knockout;
    /**
     * -1 means no constant opacity; only the SOFTMASK constructor sets another value, and write
     * then emits a bare Opacity attribute instead of the mask's content.
     */
    double opacity;
    String blendColorSpace;
    /**
     * Children added by addObject and written in insertion order; the copying constructors share
     * this vector instead of copying it.
     */
    Vector objects;
    Object parent;
    Object softmask;
    
	/**
	 * Leaf item; clip and transform are stored as given, so setView later mutates the caller's
	 * Area and AffineTransform in place. Isolated and knockout default to true, but write emits
	 * them only when format is null.
	 */
	public Object(String location, String format, int index, double width, double height, Area clip, AffineTransform transform, String checksum, String fileName, String blendMode, String transparency) {
		elementName = "OBJECT";
		this.location = location;
		this.name = null;
		this.environment = null;
		files = new Vector();
		resources = new Vector();
		this.psIndex = -1;
		this.format = format;
		this.index = index;
		this.width = width;
		this.height = height;
		this.clip = clip;
		this.transform = transform;
        this.checksum = checksum;
		this.fileName = fileName;
		this.blendMode = blendMode;
		this.blendColorSpace = null;
		this.transparency = transparency;
		this.isolated = true;
		this.knockout = true;
		this.objects = new Vector();
		this.parent = null;
		this.softmask = null;
		this.opacity = -1;
		this.x = 0;
		this.y = 0;
	}
	
	/**
	 * A group starts with an empty clip and identity transform, so width and height stay 0 until
	 * addObject adds a child.
	 */
	public Object(String location, Object parent, String blendMode, String blendColorSpace, boolean knockout, boolean isolated) {
		elementName = "GROUP";
		this.location = location;
		this.name = null;
		files = new Vector();
		resources = new Vector();
		this.environment = null;
		this.psIndex = -1;
		this.format = null;
		this.index = -1;
		this.width = 0;
		this.height = 0;
		this.clip = new Area();
		this.transform = new AffineTransform();
        this.checksum = null;
		this.fileName = null;
		this.transparency = null;
		this.blendMode = blendMode;
		this.blendColorSpace = blendColorSpace;
		this.isolated = isolated;
		this.knockout = knockout;
		this.objects = new Vector();
		this.parent = parent;
		this.softmask = null;
		this.opacity = -1;
		this.x = 0;
		this.y = 0;
	}
	
	/**
	 * Soft mask defined only by a constant opacity; all geometry stays empty.
	 */
	public Object(String location, double opacity) {
		elementName = "SOFTMASK";
		this.location = location;
		this.name = null;
		files = new Vector();
		resources = new Vector();
		this.environment = null;
		this.psIndex = -1;
		this.format = null;
		this.index = -1;
		this.width = 0;
		this.height = 0;
		this.clip = new Area();
		this.transform = new AffineTransform();
        this.checksum = null;
		this.fileName = null;
		this.transparency = null;
		this.blendMode = null;
		this.blendColorSpace = null;
		this.isolated = false;
		this.knockout = false;
		this.objects = new Vector();
		this.parent = null;
		this.softmask = null;
		this.opacity = opacity;
		this.x = 0;
		this.y = 0;
	}
	
	/**
	 * Moves this item into a view: the clip is mapped by the view transform (identity when
	 * absent), cut by the view's clip rectangle, then translated by the old position, while the
	 * transform gains the old-position translation followed by the view transform. For example,
	 * with x=10, y=20, no view transform, a view clip of 0,0,50,50 and a clip of 0,0,100,100, the
	 * clip ends as 10,20,50,50 and width and height become 50. The position is then replaced by
	 * the view's.
	 */
	public void setView(PositionedView view) {
		AffineTransform vt = view.getTransform();
		AffineTransform t = new AffineTransform();
		AffineTransform tt = AffineTransform.getTranslateInstance(x, y);
		if (vt != null) {
			t.preConcatenate(vt);
		}
		clip.transform(t);
		// preConcatenate applies after the existing matrix, so content is first transformed, then
		// offset by x,y, then mapped by the view; swapping these two calls changes the result.
		transform.preConcatenate(tt);
		transform.preConcatenate(t);
		
		Rectangle clipRect = view.getClipRect();
		if (clipRect != null) {
			clip.intersect(new Area(clipRect));
		}
		// The translation comes after the intersection, so the view rectangle is compared with the
		// clip before it is offset by x,y.
		clip.transform(tt);
		x = view.getX();
		y = view.getY();
		width = clip.getBounds().getWidth();
		height = clip.getBounds().getHeight();
	}
	
	/**
	 * Unions the child's clip, shifted to the child's position, into this clip and recomputes the
	 * size from the new bounds; a child clip of 0,0,10,10 at 5,5 adds the square from 5 to 15 on
	 * each axis. Also makes this the child's parent.
	 */
	public void addObject(Object ref) {
		Area c = ref.getClipPath();
		clip.add(c.createTransformedArea(AffineTransform.getTranslateInstance(ref.getX(), ref.getY())));
		width = clip.getBounds().getWidth();
		height = clip.getBounds().getHeight();
		objects.add(ref);
		ref.parent = this;
	}
	
	public void setSoftMask(Object mask) {
		softmask = mask;
	}
	
	public Object(PositionedView view, Object ref) {
		// Copies ref into the view, keeping ref's own blend mode.
		this(view, ref, ref.blendMode);
	}
	
	/**
	 * Same mapping as setView, applied to a copy: the position becomes the view's while the
	 * translation uses ref's old position, and width and height come from ref rather than from the
	 * new clip bounds. Clip and transform are duplicated so ref stays unchanged; files, resources
	 * and children are shared.
	 */
	public Object(PositionedView view, Object ref, String blendMode) {
		this.elementName = ref.elementName;
		this.location = ref.location;
		this.name = ref.name;
		this.environment = ref.environment;
		this.format = ref.format;
		this.index = ref.index;
		this.psIndex = ref.psIndex;
		this.width = ref.width;
		this.height = ref.height;
        this.checksum = ref.checksum;
		this.files = ref.files;
		this.resources = ref.resources;
		this.fileName = ref.fileName;
		this.transparency = ref.transparency;
		this.blendMode = blendMode;
		this.blendColorSpace = ref.blendColorSpace;
		this.isolated = ref.isolated;
		this.knockout = ref.knockout;
		this.objects = ref.objects;
		this.clip = new Area(ref.clip);
		this.parent = ref.parent;
		this.softmask = ref.softmask;
		this.transform = new AffineTransform(ref.transform);
		
		this.x = view.getX();
		this.y = view.getY();
		
		AffineTransform vt = view.getTransform();
		AffineTransform t = new AffineTransform();
		AffineTransform tt = AffineTransform.getTranslateInstance(ref.x, ref.y);
		if (vt != null) {
			t.preConcatenate(vt);
		}
		clip.transform(t);
		transform.preConcatenate(tt);
		transform.preConcatenate(t);
		
		Rectangle clipRect = view.getClipRect();
		if (clipRect != null) {
			clip.intersect(new Area(clipRect));
		}
		
		clip.transform(tt);
	}
	
	/**
	 * Named reference to ref: GROUP_REF when ref is a group, otherwise OBJECT_REF. Position and
	 * size carry over unchanged, clip and transform as copies, and the vectors are shared.
	 */
	public Object(String name, String environment, Object ref) {
		if (ref.isGroup()) {
			elementName = "GROUP_REF"; 
		} else {
			elementName = "OBJECT_REF";
		}
		this.name = name;
		this.location = ref.location;
		this.environment = environment;
		this.format = ref.format;
		this.index = ref.index;
		this.psIndex = ref.psIndex;
		this.width = ref.width;
		this.height = ref.height;
		this.fileName = ref.fileName;
		this.clip = new Area(ref.clip);
		this.transform = new AffineTransform(ref.transform);
        this.checksum = ref.checksum;
		this.files = ref.files;
		this.resources = ref.resources;
		this.blendMode = ref.blendMode;
		this.transparency = ref.transparency;
		this.blendColorSpace = ref.blendColorSpace;
		this.isolated = ref.isolated;
		this.knockout = ref.knockout;
		this.objects = ref.objects;
		this.parent = ref.parent;
		this.softmask = ref.softmask;
		this.x = ref.x;
		this.y = ref.y;
	}
	
	public void addDependency(File file) {
		files.add(file);
	}
	
	public void addDependency(Resource resource) {
		resources.add(resource);
	}
	
	public Iterator getResourceDependencies() {
		return resources.iterator();
	}
	
	/**
	 * Writes one element named after the kind. Dimensions, Position, Clip, Transform and bbox are
	 * always written; Index is written only above 1, so 0, 1 and -1 are left out.
	 */
	public void write(XMLWriter stream) throws IOException {
		stream.startElement(elementName);
		if (name != null) {
			stream.writeAttribute("Name", name);
		}
		if (environment != null) {
			stream.writeAttribute("Environment", environment);
		}
		if (format != null) {
			stream.writeAttribute("Format", format);
		}
		stream.writeAttribute("Dimensions", width + " " + height);
		stream.writeAttribute("Position", x + " " + y);
		if (index > 1) {
			stream.writeAttribute("Index", Integer.toString(index));
		}
		stream.writeAttribute("Clip", getPoints(clip));
		stream.writeAttribute("Transform", getMatrix(transform));
        if (checksum != null) {
            stream.writeAttribute("Checksum", checksum);
        }
        if (blendMode != null) {
			stream.writeAttribute("BlendMode", blendMode);        	
        }
        if (blendColorSpace != null) {
        	stream.writeAttribute("BlendColorSpace", blendColorSpace);        	
        }
        // Only items whose format is null, such as groups and soft masks, carry Isolated and
        // Knockout.
        if (format == null) {
        	stream.writeAttribute("Isolated", Boolean.toString(isolated));
        	stream.writeAttribute("Knockout", Boolean.toString(knockout));        	
        }
        if (transparency != null) { 
			stream.writeAttribute("Transparency", transparency);        	
        }    
        
        // getBounds gives the smallest integer rectangle enclosing the clip, so bbox holds
        // whole-number edges.
        Rectangle bbox = clip.getBounds();
        stream.writeAttribute("bbox", bbox.getMinX() + " " + bbox.getMinY() + " " + bbox.getMaxX() + " " + bbox.getMaxY());
        
		if (softmask != null) {
			stream.startElement("SOFTMASK");
			// A constant-opacity mask is written as an attribute only; otherwise the mask writes
			// its own element inside the SOFTMASK wrapper.
			if (softmask.opacity != -1) {
				stream.writeAttribute("Opacity", Double.toString(softmask.opacity));
			} else {
				softmask.write(stream);
			}
			stream.endElement("SOFTMASK");			
		}
		
		int nrOfObjects = objects.size();
		for (int i = 0; i < nrOfObjects; i++) {
			((XMLSerialisable)objects.get(i)).write(stream);
		}
		
		int nrOfFiles = files.size();
		for (int i = 0; i < nrOfFiles; i++) {
			((XMLSerialisable)files.get(i)).write(stream);
		}
		int nrOfResources = resources.size();
		for (int i = 0; i < nrOfResources; i++) {
			((XMLSerialisable)resources.get(i)).write(stream);
		}
		
		stream.endElement(elementName);
	}
	
	public void setPSIndex(int index) {
		psIndex = index;
	}
	
	/**
	 * References are recognised only by the element name chosen in the name-and-environment
	 * constructor.
	 */
	public boolean isRef() {
		if (elementName.equals("GROUP_REF") || elementName.equals("OBJECT_REF")) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isGroup() {
		if (elementName.equals("GROUP") || elementName.equals("GROUP_REF")) {
			return true;
		} else {
			return false;
		}
	}
	
	public Iterator getObjects() {
		return objects.iterator();
	}
	
	public Object getSoftMask() {
		return softmask;
	}
	
	public double getOpacity() {
		return opacity;
	}
	
	public boolean isIsolated() {
		return isolated;
	}
	
	public boolean isKnockout() {
		return knockout;
	}
	
	public String getTransparency() {
		return transparency;
	}
	
	public String getBlendMode() {
		return blendMode;
	}
	
	public String getBlendColorSpace() {
		return blendColorSpace;
	}
	
	public String getName() {
		return name;
	}
	
	public String getLocation() {
		return location;
	}
	
	public String getFormat() {
		return format;
	}
	
	public int getIndex() {
		return index;
	}
	
	public int getPSIndex() {
		return psIndex;
	}
	
	public double getWidth() {
		return width;
	}
	
	public double getHeight() {
		return height;
	}
	
	public double getX() {
		return x;
	}
	
	public double getY() {
		return y;
	}
	
	public String getFileName() {
		return fileName;
	}

	public AffineTransform getTransform() {
		return transform;
	}

	public Area getClipPath() {
		return clip;
	}
    
    /**
     * Uses the same integer clip bounds as the bbox attribute, converted to floats as left,
     * bottom, right, top.
     */
    public com.lowagie.text.Rectangle getBBox() {
    	Rectangle bbox = clip.getBounds();
    	return new com.lowagie.text.Rectangle((float) bbox.getMinX(), (float) bbox.getMinY(), (float) bbox.getMaxX(), (float) bbox.getMaxY());
    }

	public String getEnvironment() {
		return environment;
	}
	
	/**
	 * Six numbers in a b c d e f order (scaleX, shearY, shearX, scaleY, translateX, translateY);
	 * the identity gives "1.0 0.0 0.0 1.0 0.0 0.0".
	 */
	static public String getMatrix(AffineTransform transform) {
		return transform.getScaleX() + " " + transform.getShearY() + " " + transform.getShearX() + " " + transform.getScaleY() + " " + transform.getTranslateX() + " " + transform.getTranslateY();
	}
	
	// Only straight segments are written; a new subpath restarts the point list.
	static public String getPoints(Area area) {
		// Curves and SEG_CLOSE are ignored, an empty area yields the empty string, and with
		// several subpaths only the last one's points remain.
		String result = "";
		double points[] = new double[6];
			
			PathIterator i = area.getPathIterator(null);
			while(!i.isDone()) {
				int type = i.currentSegment(points);
				if (type == PathIterator.SEG_MOVETO) {
					result = points[0] + " " + points[1];
				} else if (type == PathIterator.SEG_LINETO) {
					result += " " + points[0] + " " + points[1];
				}
				i.next();
			}
			
			return result;
	}	
    
    /**
     * Returns true at once when a PS index is set. Otherwise both items need the very same
     * Resource instances, in the same order and compared by reference, and equal file names, with
     * two nulls counting as equal.
     */
    public boolean hasCompatibleContext(Object match) {
        if (psIndex >= 0) {
            return true;
        }
        int nrOfResources = resources.size();
        if (nrOfResources != match.resources.size()) {
            return false;
        }
        for (int i = 0; i < nrOfResources; i++) {
            if (resources.get(i) != match.resources.get(i)) {
                return false;
            }
        }
        if (fileName == null && match.fileName == null) {
            return true;
        } else {
            return fileName != null && fileName.equals(match.fileName);
        }
    }
    
    /**
     * References key on their name plus the content-based hashCode of the shared children vector,
     * so references over equal child lists share a key; other items key on fileName, which may be
     * null.
     */
    public String cacheName() {
        if (isRef()) {
            return getName() + "-" + objects.hashCode();
        } else {
            return getFileName();
        }
    }
    
}
