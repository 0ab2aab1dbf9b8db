/*
 * Stand-in for the Geomerative library's RG: it only keeps the sketch that RFont loads fonts
 * through.
 */
package geomerative;

import processing.core.PApplet;

public class RG {
	static PApplet parent;

	public static void init(PApplet parent) {
		RG.parent = parent;
	}
}
