/*
 * Stand-in for the GLGraphics library's offscreen: a software PGraphicsOpenGL set up the way
 * Processing's createGraphics sets up an offscreen renderer. Multisampling asks for smooth().
 */
package codeanticode.glgraphics;

import processing.core.PApplet;
import processing.opengl.PGraphicsOpenGL;

public class GLGraphicsOffScreen extends PGraphicsOpenGL {
	private GLTexture texture;

	public GLGraphicsOffScreen(PApplet parent, int width, int height) {
		this(parent, width, height, false, 0);
	}

	public GLGraphicsOffScreen(PApplet parent, int width, int height, boolean multisample,
			int samples) {
		setParent(parent);
		setPrimary(false);
		setSize(width, height);
		texture = new GLTexture(width, height);
		if (multisample) {
			smooth();
		}
	}

	/** The offscreen's finished frame: its pixels after endDraw. */
	public GLTexture getTexture() {
		System.arraycopy(pixels, 0, texture.pixels, 0, pixels.length);
		return texture;
	}
}
