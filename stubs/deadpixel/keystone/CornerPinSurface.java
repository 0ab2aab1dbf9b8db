/*
 * Stand-in for the Keystone library's corner-pin surface: a w x h image warped onto four corners,
 * drawn on the sketch's main graphics as a res x res mesh of textured quads.
 */
package deadpixel.keystone;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;

public class CornerPinSurface {
	Keystone keystone;
	int w;
	int h;
	int res;
	/** Corners: top-left, top-right, bottom-right, bottom-left. */
	float[] x;
	float[] y;

	CornerPinSurface(Keystone keystone, int w, int h, int res) {
		this.keystone = keystone;
		this.w = w;
		this.h = h;
		this.res = res;
		x = new float[] { 0, w, w, 0 };
		y = new float[] { 0, 0, h, h };
	}

	public void moveTo(float left, float top) {
		float dx = left - x[0];
		float dy = top - y[0];
		for (int i = 0; i < 4; i++) {
			x[i] += dx;
			y[i] += dy;
		}
	}

	public void render(PImage texture) {
		PGraphics g = keystone.parent.g;
		g.pushStyle();
		g.noStroke();
		g.noTint();
		g.textureMode(PApplet.IMAGE);
		g.beginShape(PApplet.QUADS);
		g.texture(texture);
		for (int i = 0; i < res; i++) {
			for (int j = 0; j < res; j++) {
				vertex(g, i, j);
				vertex(g, i + 1, j);
				vertex(g, i + 1, j + 1);
				vertex(g, i, j + 1);
			}
		}
		g.endShape();
		if (keystone.isCalibrating()) {
			g.noFill();
			g.stroke(255);
			g.quad(x[0], y[0], x[1], y[1], x[2], y[2], x[3], y[3]);
			g.fill(255, 0, 0);
			for (int i = 0; i < 4; i++) {
				g.ellipse(x[i], y[i], 12, 12);
			}
		}
		g.popStyle();
	}

	/** The mesh point i, j of res, placed bilinearly between the four corners. */
	private void vertex(PGraphics g, int i, int j) {
		float s = (float) i / res;
		float t = (float) j / res;
		float topX = PApplet.lerp(x[0], x[1], s);
		float topY = PApplet.lerp(y[0], y[1], s);
		float bottomX = PApplet.lerp(x[3], x[2], s);
		float bottomY = PApplet.lerp(y[3], y[2], s);
		g.vertex(PApplet.lerp(topX, bottomX, t), PApplet.lerp(topY, bottomY, t), s * w, t * h);
	}
}
