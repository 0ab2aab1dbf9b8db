/*
 * Drives the CornerPinOpenGL sketch end to end. The sketch is started once for the class, and its
 * pixels and fields are read on the animation thread through Sketches.onFrame. Keys and mouse
 * events go in through AWT dispatch, and players connect over CometD long polling on port 8080.
 * All tests share the sketch and its worms, so each test first clears the worms and automatic mode
 * itself. The pixel checks rely on the surface positions in data/mapping-0..2.xml, on 500 x 500
 * offscreens and on a 1024-wide window.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import art.edu.p5.worms.Worm;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.HttpClient;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PVector;

public class CornerPinOpenGLTest {

	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();

	static CornerPinOpenGL sketch;

	@BeforeClass
	public static void start() throws Exception {
		// main returns while the sketch keeps running, so find waits until the sketch has drawn a
		// few frames.
		CornerPinOpenGL.main(new String[0]);
		sketch = Sketches.find(CornerPinOpenGL.class);
	}

	/** Clears the worms and keeps automatic mode away; returns a fresh worm 0. */
	static Worm freshWorm() throws Exception {
		return Sketches.onFrame(sketch, () -> {
			sketch.removeAutomatic();
			sketch.worms.worms.clear();
			return sketch.worms.addWorm(0);
		});
	}

	static PVector acc(Worm worm) throws Exception {
		// The acceleration is private, so it is read by reflection; get() returns a copy, which
		// keeps the snapshot fixed while the worm goes on moving.
		Field field = Worm.class.getDeclaredField("acc");
		field.setAccessible(true);
		return ((PVector) field.get(worm)).get();
	}

	static void assertHeading(float x, float y, PVector acc) {
		assertEquals(x, acc.x, 0.01f);
		assertEquals(y, acc.y, 0.01f);
	}

	/** Counts the pixels in a w-wide image's rectangle that are lit, or red where red is asked. */
	static int lit(int[] pixels, int w, int left, int top, int right, int bottom, boolean red) {
		int count = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				int pixel = pixels[y * w + x];
				// Labels are the only red: flocks are grey and every channel of a worm is over 100.
				if (red ? (pixel >> 16 & 0xff) > 200 && (pixel & 0xffff) < 0x3030
						: (pixel & 0xffffff) != 0) {
					count++;
				}
			}
		}
		return count;
	}

	@Test
	public void surfacesAndCalibrationLabelsAreDrawn() throws Exception {
		int[][] counts = Sketches.onFrame(sketch, () -> {
			int[][] lit = new int[2][3];
			for (int i = 0; i < 3; i++) {
				// Inside surface i, which data/mapping-i.xml puts at x 8+340i..338+340i, y 219..549.
				lit[0][i] = lit(sketch.g.pixels, 1024, 20 + 340 * i, 230, 330 + 340 * i, 540, false);
				lit[1][i] = lit(sketch.offscreens[i].pixels, 500, 0, 0, 500, 500, true);
			}
			return lit;
		});
		for (int i = 0; i < 3; i++) {
			assertTrue("surface " + i + " is black", counts[0][i] > 500);
			assertTrue("no labels on offscreen " + i, counts[1][i] > 500);
		}
	}

	@Test
	public void automaticModeSpawnsWormsAndTextUntilSpace() throws Exception {
		freshWorm();
		int count = 0;
		// Over 20 frames the worm count must never pass 8 and must end at 8: the worm from
		// freshWorm plus 7 automatic ones.
		for (int frame = 0; frame < 20; frame++) {
			count = Sketches.onFrame(sketch, () -> {
				sketch.lastEvent = sketch.frameCount;
				sketch.newWorm = -1;
				return sketch.worms.worms.size();
			});
			assertTrue(count + " worms", count <= 8);
		}
		assertEquals(8, count);
		assertEquals(7, sketch.automaticWorms.size());
		List<Worm> automatic = new ArrayList<Worm>(sketch.automaticWorms);

		Sketches.onFrame(sketch, () -> sketch.introText = sketch.frameCount);
		// Two frames give the sketch time to see introText and switch to text mode.
		Sketches.frames(sketch, 2);
		assertTrue(sketch.textMode);
		// The three words start 150 frames apart, word 2 first and word 0 last.
		assertEquals(150, sketch.geomFont[0].startTime - sketch.geomFont[1].startTime);
		assertEquals(150, sketch.geomFont[1].startTime - sketch.geomFont[2].startTime);
		// "Feliz" fades in over 255 frames, so 100 frames in it is mid grey.
		Sketches.onFrame(sketch, () -> sketch.geomFont[2].startTime = sketch.frameCount - 100);
		int[] text = Sketches.onFrame(sketch, () -> {
			int[] pixels = sketch.offscreens[2].pixels;
			int grey = 0;
			for (int y = 170; y < 250; y++) {
				for (int x = 100; x < 500; x++) {
					int blue = pixels[y * 500 + x] & 0xff;
					// Grey means all three bytes are equal and between 61 and 159; for example,
					// blue 100 must come with 0x646464, since 100 * 0x10101 = 0x646464.
					if (blue > 60 && blue < 160 && (pixels[y * 500 + x] & 0xffffff) == blue * 0x10101) {
						grey++;
					}
				}
			}
			return new int[] { grey, lit(pixels, 500, 0, 0, 500, 500, true) };
		});
		assertTrue("no grey text: " + text[0], text[0] > 2000);
		assertTrue("no labels", text[1] > 500);

		Sketches.press(sketch, ' ', KeyEvent.VK_SPACE);
		assertTrue(sketch.automaticWorms.isEmpty());
		for (Worm worm : automatic) {
			assertTrue(worm.death);
		}
		assertFalse(sketch.textMode);
		assertTrue(sketch.lastEvent > sketch.frameCount + 400);
		assertEquals(sketch.lastEvent + 800, sketch.introText);
	}

	@Test
	public void keysSaveLoadCalibrateAndSteer() throws Exception {
		File folder = temporary.newFolder();
		Sketches.onFrame(sketch, () -> {
			sketch.removeAutomatic();
			sketch.worms.worms.clear();
			return null;
		});
		// With no worm yet, 'r' and the arrows do nothing and the sketch keeps drawing.
		Sketches.press(sketch, 'r', KeyEvent.VK_R);
		Sketches.press(sketch, KeyEvent.CHAR_UNDEFINED, KeyEvent.VK_LEFT);
		Worm worm = freshWorm();
		// Redirecting sketchPath puts the saved mappings under the temporary folder's data/.
		sketch.sketchPath = folder.getPath();

		Sketches.press(sketch, 's', KeyEvent.VK_S);
		File mapping = new File(folder, "data/mapping-1.xml");
		String saved = new String(Files.readAllBytes(mapping.toPath()));
		// Surface 1 sits at 8 + 340 = 348.
		assertTrue(saved, saved.contains("x=\"348.0\""));
		Files.write(mapping.toPath(), saved.replace("x=\"348.0\"", "x=\"349.0\"").getBytes());
		// The file now says 349; finding 349 after the next 's' shows that 'l' read the edited
		// file.
		Sketches.press(sketch, 'l', KeyEvent.VK_L);
		// Surface 2 calibrates: its top-left corner, at (688, 219), is dragged to (700, 230).
		int[][] mouse = { { MouseEvent.MOUSE_PRESSED, 688, 219 }, { MouseEvent.MOUSE_DRAGGED, 700, 230 },
				{ MouseEvent.MOUSE_RELEASED, 700, 230 } };
		for (int[] event : mouse) {
			sketch.dispatchEvent(new MouseEvent(sketch, event[0], System.currentTimeMillis(),
					InputEvent.BUTTON1_DOWN_MASK, event[1], event[2], 1, false, MouseEvent.BUTTON1));
		}
		Sketches.press(sketch, 's', KeyEvent.VK_S);
		assertTrue(new String(Files.readAllBytes(mapping.toPath())).contains("x=\"349.0\""));
		String dragged = new String(Files.readAllBytes(new File(folder, "data/mapping-2.xml").toPath()));
		assertTrue(dragged, dragged.contains("<point x=\"700.0\" y=\"230.0\"/>"));

		boolean calibrating = sketch.kss[0].isCalibrating();
		Sketches.press(sketch, 'c', KeyEvent.VK_C);
		for (int i = 0; i < 3; i++) {
			assertEquals(!calibrating, sketch.kss[i].isCalibrating());
		}
		// A second 'c' restores the calibration state for the tests that follow.
		Sketches.press(sketch, 'c', KeyEvent.VK_C);

		PVector heading = acc(worm);
		Sketches.press(sketch, KeyEvent.CHAR_UNDEFINED, KeyEvent.VK_LEFT);
		// Left is a quarter turn from (x, y) to (y, -x); for example, a heading of (1, 0) becomes
		// (0, -1).
		assertHeading(heading.y, -heading.x, acc(worm));
		Sketches.press(sketch, KeyEvent.CHAR_UNDEFINED, KeyEvent.VK_RIGHT);
		assertHeading(heading.x, heading.y, acc(worm));

		Sketches.press(sketch, 'r', KeyEvent.VK_R);
		// 'r' sends the worm back to within 15 pixels of (200, 200).
		assertTrue(worm.pos.x + ", " + worm.pos.y, worm.pos.dist(new PVector(200, 200)) < 15);
	}

	@Test
	public void playersJoinSteerDieAndLeave() throws Exception {
		Worm automaticWorm = Sketches.onFrame(sketch, () -> {
			sketch.removeAutomatic();
			sketch.worms.worms.clear();
			Worm worm = sketch.worms.addWorm(0);
			// Marked automatic so the test can see a joining player end automatic mode.
			sketch.automaticWorms.add(worm);
			return worm;
		});
		HttpClient http = new HttpClient();
		http.start();
		List<Object> heard = Collections.synchronizedList(new ArrayList<Object>());
		List<Object> heardByOther = Collections.synchronizedList(new ArrayList<Object>());
		BayeuxClient player = client(http);
		BayeuxClient other = client(http);
		BayeuxClient stranger = client(http);
		ClientSessionChannel chat = player.getChannel("/chat/demo");

		chat.subscribe((channel, message) -> heard.add(message.getDataAsMap().get("chat")));
		Sketches.waitFor(() -> sketch.wormsBySessionId.containsKey(player.getId()));
		Worm worm = sketch.wormsBySessionId.get(player.getId());
		assertTrue(sketch.worms.worms.contains(worm));
		assertTrue(automaticWorm.death);
		player.getChannel("/chat/other").subscribe((channel, message) -> {
		});
		Sketches.waitFor(() -> sketch.automaticWorms.isEmpty() && sketch.worms.worms.size() == 2);
		assertSame(worm, sketch.wormsBySessionId.get(player.getId()));

		PVector heading = acc(worm);
		chat.publish(Map.of("chat", "button1"));
		// button1 turns like the left arrow, so acc.x takes the old y; button2 turns back, and a
		// leading ':' is accepted as well.
		Sketches.waitFor(() -> Math.abs(acc(worm).x - heading.y) < 0.01f);
		chat.publish(Map.of("chat", "button2"));
		Sketches.waitFor(() -> Math.abs(acc(worm).x - heading.x) < 0.01f);
		chat.publish(Map.of("chat", ":button1"));
		Sketches.waitFor(() -> Math.abs(acc(worm).x - heading.y) < 0.01f);

		// An event that comes while the sketch draws waits for the frame to end.
		synchronized (sketch) {
			chat.publish(Map.of("chat", "button2"));
			// The half-second sleep gives the message time to arrive; the heading must still be
			// the turned one until the lock is released.
			Thread.sleep(500);
			assertHeading(heading.y, -heading.x, acc(worm));
		}
		Sketches.waitFor(() -> Math.abs(acc(worm).x - heading.x) < 0.01f);

		PVector turned = acc(worm);
		// The stranger never subscribed, so it owns no worm, and its publish must not steer the
		// player's worm.
		stranger.getChannel("/chat/demo").publish(Map.of("chat", "button2"));
		Thread.sleep(1000);
		assertHeading(turned.x, turned.y, acc(worm));

		other.getChannel("/chat/demo").subscribe((channel, message) -> heardByOther
				.add(message.getDataAsMap().get("chat")));
		Sketches.waitFor(() -> sketch.wormsBySessionId.containsKey(other.getId()));
		Worm otherWorm = sketch.wormsBySessionId.get(other.getId());
		assertNotSame(worm, otherWorm);
		Sketches.onFrame(sketch, () -> {
			// Keeps the other worm clear of the player's tail.
			otherWorm.pos.set(60, 400, 0);
			worm.death();
			return null;
		});
		// Only the dead worm's own player is told; the other subscriber must not hear it.
		Sketches.waitFor(() -> heard.contains("Estas Muerto!!"));
		Thread.sleep(500);
		assertFalse(heardByOther.contains("Estas Muerto!!"));

		chat.unsubscribe();
		// Unsubscribing removes the player's entry and worm but leaves the other player's worm.
		Sketches.waitFor(() -> !sketch.wormsBySessionId.containsKey(player.getId()));
		assertFalse(sketch.worms.worms.contains(worm));
		assertTrue(sketch.worms.worms.contains(otherWorm));
	}

	static BayeuxClient client(HttpClient http) {
		BayeuxClient client = new BayeuxClient("http://localhost:8080/cometd",
				LongPollingTransport.create(null, http));
		client.handshake();
		// Each client must reach CONNECTED within 10 seconds, so later calls can rely on its
		// session id.
		assertTrue(client.waitFor(10000, BayeuxClient.State.CONNECTED));
		return client;
	}
}
