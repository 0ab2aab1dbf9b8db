import java.awt.Component;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import processing.core.PApplet;

/** Finds the sketch that its main() started, and runs code on its animation thread. */
public class Sketches {

	public static <T extends PApplet> T find(Class<T> type) throws Exception {
		waitFor(() -> started(type) != null);
		return started(type);
	}

	private static <T extends PApplet> T started(Class<T> type) {
		for (Frame frame : Frame.getFrames()) {
			for (Component component : frame.getComponents()) {
				if (type.isInstance(component) && ((PApplet) component).frameCount > 2) {
					return type.cast(component);
				}
			}
		}
		return null;
	}

	/** Runs the task on the animation thread, right after the sketch's next draw(). */
	public static <V> V onFrame(PApplet sketch, Callable<V> task) throws Exception {
		FutureTask<V> future = new FutureTask<V>(task);
		sketch.registerDraw(new Probe(sketch, future));
		return future.get(30, TimeUnit.SECONDS);
	}

	public static class Probe {
		final PApplet sketch;
		final Runnable task;

		Probe(PApplet sketch, Runnable task) {
			this.sketch = sketch;
			this.task = task;
		}

		public void draw() {
			sketch.unregisterDraw(this);
			task.run();
		}
	}

	/** Presses a key the way AWT hands it to the sketch, and waits for a few frames. */
	public static void press(PApplet sketch, char key, int keyCode) throws Exception {
		sketch.dispatchEvent(new KeyEvent(sketch, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
				0, keyCode, key));
		frames(sketch, 3);
	}

	public static void frames(PApplet sketch, int count) throws Exception {
		int end = sketch.frameCount + count;
		waitFor(() -> sketch.frameCount >= end);
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
