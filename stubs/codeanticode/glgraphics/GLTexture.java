/*
 * Stand-in for the GLGraphics library's texture: a plain image of the given size.
 */
package codeanticode.glgraphics;

import processing.core.PImage;

public class GLTexture extends PImage {
	public GLTexture(int width, int height) {
		super(width, height);
	}
}
