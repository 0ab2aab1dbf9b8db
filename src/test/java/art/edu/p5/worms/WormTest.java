package art.edu.p5.worms;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

public class WormTest {

	@Test
	public void theTailHoldsTheNewest15SamplesOldestFirst() {
		PApplet applet = new PApplet();
		Worm worm = new Worm(applet, new PVector(0, 0), new PVector(1, 0),
				applet.createGraphics(10, 10, PApplet.P2D), 0, new PImage(8, 8));
		for (int i = 0; i < 600; i++) {
			worm.update();
		}
		// A sample is taken every 6th update, before the move: update k samples x = k - 1.
		assertEquals(15, worm.tail.size());
		for (int i = 0; i < 15; i++) {
			assertEquals(515 + 6 * i, worm.tail.get(i).x, 0);
		}
	}
}
