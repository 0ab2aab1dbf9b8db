import codeanticode.glgraphics.GLGraphicsOffScreen;
import codeanticode.glgraphics.GLTexture;

import processing.core.PApplet;
import processing.core.PImage;

/**
 * The neon look: an offscreen's finished frame with a blurred copy of it added on top, so that
 * bright lines glow.
 */
public class NeonOffscreen {

	GLGraphicsOffScreen offscreen;
	GLTexture texture;
	int w;
	int h;

	public void setup(PApplet parent, GLGraphicsOffScreen offscreen, int w, int h) {
		this.offscreen = offscreen;
		this.w = w;
		this.h = h;
		texture = new GLTexture(w, h);
	}

	public GLTexture draw() {
		GLTexture frame = offscreen.getTexture();
		System.arraycopy(frame.pixels, 0, texture.pixels, 0, texture.pixels.length);
		// The glow is blurred at a quarter of the size and scaled back up, which is much cheaper.
		PImage glow = texture.get();
		glow.resize(w / 4, h / 4);
		glow.filter(PApplet.BLUR, 2);
		texture.blend(glow, 0, 0, w / 4, h / 4, 0, 0, w, h, PApplet.ADD);
		return texture;
	}
}
