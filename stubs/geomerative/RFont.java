/*
 * Stand-in for the Geomerative library's RFont: it loads the TrueType file from the sketch's data/
 * folder through Processing and keeps its size and alignment.
 */
package geomerative;

import processing.core.PFont;

public class RFont {
	PFont font;
	int size;
	int align;

	public RFont(String file, int size, int align) {
		this.font = RG.parent.createFont(file, size);
		this.size = size;
		this.align = align;
	}
}
