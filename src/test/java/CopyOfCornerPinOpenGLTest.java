/*
 * Checks the CopyOfCornerPinOpenGL sketch, which is started once for all three tests. It checks
 * that its surface shows the neon texture and that 'c' toggles calibration on all three surfaces
 * when no worm exists. It also checks that a player's join is held back while the test holds the
 * sketch's lock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;

import org.cometd.client.BayeuxClient;
import org.eclipse.jetty.client.HttpClient;
import org.junit.BeforeClass;
import org.junit.Test;

public class CopyOfCornerPinOpenGLTest {

	static CopyOfCornerPinOpenGL sketch;

	@BeforeClass
	public static void start() throws Exception {
		CopyOfCornerPinOpenGL.main(new String[0]);
		sketch = Sketches.find(CopyOfCornerPinOpenGL.class);
	}

	static int brightness(int pixel) {
		// Mean of the red, green and blue bytes; for example 0xff8040 gives (255 + 128 + 64) / 3 =
		// 149.
		return ((pixel >> 16 & 0xff) + (pixel >> 8 & 0xff) + (pixel & 0xff)) / 3;
	}

	@Test
	public void surfacesShowTheNeonGlow() throws Exception {
		long[] error = Sketches.onFrame(sketch, () -> {
			// data/mapping-0.xml puts surface 0 at x 8..338, y 219..549, so the window shows texel
			// (u, v) at (8 + 0.66u, 219 + 0.66v). It is compared with the glow and the raw frame.
			long[] sums = new long[2];
			for (int v = 10; v < 490; v += 2) {
				for (int u = 10; u < 490; u += 2) {
					int x = 8 + Math.round(u * 0.66f);
					int y = 219 + Math.round(v * 0.66f);
					int shown = brightness(sketch.g.pixels[y * sketch.width + x]);
					sums[0] += Math.abs(shown - brightness(sketch.neonOffscreens[0].texture.pixels[v * 500 + u]));
					sums[1] += Math.abs(shown - brightness(sketch.offscreens[0].pixels[v * 500 + u]));
				}
			}
			return sums;
		});
		// The window must be closer to the glow texture than to the raw frame: the glow's total
		// difference has to stay under two thirds of the raw one.
		assertTrue(error[0] + " against " + error[1], error[0] * 3 < error[1] * 2);
	}

	@Test
	public void keysCalibrateEverySurfaceAndNeedNoWorm() throws Exception {
		Sketches.onFrame(sketch, () -> {
			sketch.removeAutomatic();
			sketch.worms.worms.clear();
			return null;
		});
		// Pressed with every worm cleared, so steering with no worm to steer is covered too.
		Sketches.press(sketch, KeyEvent.CHAR_UNDEFINED, KeyEvent.VK_RIGHT);
		boolean calibrating = sketch.kss[0].isCalibrating();
		Sketches.press(sketch, 'c', KeyEvent.VK_C);
		for (int i = 0; i < 3; i++) {
			assertEquals(!calibrating, sketch.kss[i].isCalibrating());
		}
		Sketches.press(sketch, 'c', KeyEvent.VK_C);
	}

	@Test
	public void aPlayerJoinsBetweenFrames() throws Exception {
		HttpClient http = new HttpClient();
		http.start();
		BayeuxClient player = CornerPinOpenGLTest.client(http);
		synchronized (sketch) {
			player.getChannel("/chat/demo").subscribe((channel, message) -> {
			});
			Thread.sleep(500);
			// While the test holds the sketch's monitor, the subscription must not yet have made a
			// worm; the worm may appear only after the block ends.
			assertFalse(sketch.wormsBySessionId.containsKey(player.getId()));
		}
		Sketches.waitFor(() -> sketch.worms.worms.contains(sketch.wormsBySessionId.get(player.getId())));
	}
}
