/*
 * Stand-in for the Keystone projection-mapping library: it keeps its corner-pin surfaces, turns
 * calibration on and off, lets the mouse drag their corners while calibrating, and saves and loads
 * their corners as XML in the sketch's data/ folder.
 */
package deadpixel.keystone;

import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.xml.XMLElement;
import processing.xml.XMLWriter;

public class Keystone {
	PApplet parent;
	List<CornerPinSurface> surfaces = new ArrayList<CornerPinSurface>();
	boolean calibrating = false;
	CornerPinSurface dragged;
	int draggedCorner;

	public Keystone(PApplet parent) {
		this.parent = parent;
		parent.registerMouseEvent(this);
	}

	public CornerPinSurface createCornerPinSurface(int w, int h, int res) {
		CornerPinSurface surface = new CornerPinSurface(this, w, h, res);
		surfaces.add(surface);
		return surface;
	}

	public void toggleCalibration() {
		calibrating = !calibrating;
	}

	public boolean isCalibrating() {
		return calibrating;
	}

	public void save(String file) {
		XMLElement root = element("keystone");
		for (CornerPinSurface surface : surfaces) {
			XMLElement child = element("surface");
			for (int i = 0; i < 4; i++) {
				XMLElement point = element("point");
				point.setAttribute("x", String.valueOf(surface.x[i]));
				point.setAttribute("y", String.valueOf(surface.y[i]));
				child.addChild(point);
			}
			root.addChild(child);
		}
		PrintWriter writer = parent.createWriter(parent.dataPath(file));
		try {
			new XMLWriter(writer).write(root, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		writer.close();
	}

	public void load(String file) {
		XMLElement root = new XMLElement(parent, file);
		for (int s = 0; s < surfaces.size() && s < root.getChildCount(); s++) {
			XMLElement[] points = root.getChild(s).getChildren();
			for (int i = 0; i < 4; i++) {
				surfaces.get(s).x[i] = points[i].getFloatAttribute("x");
				surfaces.get(s).y[i] = points[i].getFloatAttribute("y");
			}
		}
	}

	/** Called by Processing for each mouse event; corners move only while calibrating. */
	public void mouseEvent(MouseEvent event) {
		if (!calibrating) {
			dragged = null;
			return;
		}
		switch (event.getID()) {
		case MouseEvent.MOUSE_PRESSED:
			// Only a corner within 20 pixels of the press is picked up, so a press elsewhere on a
			// surface moves nothing in this stub; the Keystone library also lets the whole surface
			// be dragged.
			float nearest = 20;
			for (CornerPinSurface surface : surfaces) {
				for (int i = 0; i < 4; i++) {
					float d = PApplet.dist(event.getX(), event.getY(), surface.x[i], surface.y[i]);
					if (d < nearest) {
						nearest = d;
						dragged = surface;
						draggedCorner = i;
					}
				}
			}
			break;
		case MouseEvent.MOUSE_DRAGGED:
			if (dragged != null) {
				dragged.x[draggedCorner] = event.getX();
				dragged.y[draggedCorner] = event.getY();
			}
			break;
		case MouseEvent.MOUSE_RELEASED:
			dragged = null;
			break;
		}
	}

	private static XMLElement element(String name) {
		XMLElement element = new XMLElement();
		element.setName(name);
		return element;
	}
}
