/*
 * Draws a 10 x 10 white square on a black 100 x 100 offscreen. It checks that the neon texture
 * keeps the square white and spreads light 3 pixels past its edge, where the frame itself is
 * black. A far corner must stay black.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import codeanticode.glgraphics.GLGraphicsOffScreen;

import org.junit.Test;

import processing.core.PApplet;
import processing.core.PImage;

public class NeonOffscreenTest {

	@Test
	public void aBrightSpotGetsAHaloAndFarBlackStaysBlack() {
		PApplet parent = new PApplet();
		GLGraphicsOffScreen offscreen = new GLGraphicsOffScreen(parent, 100, 100);
		offscreen.beginDraw();
		offscreen.background(0);
		offscreen.noStroke();
		offscreen.fill(255);
		offscreen.rect(45, 45, 10, 10);
		offscreen.endDraw();
		NeonOffscreen neon = new NeonOffscreen();
		neon.setup(parent, offscreen, 100, 100);

		PImage glow = neon.draw();
		assertEquals(0xffffff, glow.get(50, 50) & 0xffffff);
		assertEquals(0, offscreen.get(58, 50) & 0xffffff);
		assertTrue(Integer.toHexString(glow.get(58, 50)), (glow.get(58, 50) & 0xff) > 10);
		assertEquals(0, glow.get(90, 90) & 0xffffff);
	}
}
