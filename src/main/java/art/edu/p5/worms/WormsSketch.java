/*
 * Holds every worm and advances them together: each update moves a worm, checks it against all
 * other living worms, and passes it through the transformer for surface changes. Worms past their
 * death time are then removed. setup must run before addWorm, and transformer must be assigned
 * before update.
 */
package art.edu.p5.worms;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;

public class WormsSketch {

	public ArrayList<Worm> worms;
	PApplet applet;
	public SpaceTransformer transformer;
	PImage image;

	PGraphics[] gs;

	public void setup(PApplet parent, PGraphics[] gs, PImage img) {
		this.applet = parent;
		this.worms = new ArrayList<Worm>();
		this.image = img;
		this.gs = gs;

	}

	public Worm addWorm(int space) {

		// Spawns at the horizontal centre, 10 pixels above the bottom of the chosen surface,
		// heading up one pixel per update.
		Worm worm = new Worm(applet, new PVector(gs[space].width / 2, gs[space].height - 10), new PVector(0, -1), gs[space], space, image);
		worms.add(worm);

		return worm;

	}

	public ArrayList<Worm> update(int indexSpace) {
		ArrayList<Worm> deaths = new ArrayList<Worm>();
		for (int i = 0; i < worms.size(); i++) {
			Worm worm = worms.get(i);

			worm.update();

			for (int j = 0; j < worms.size(); j++) {
				Worm worm2 = worms.get(j);
				// Only two living worms can collide, and only the worm whose head touches the
				// other's trail dies.
				if (worm != worm2 && !worm2.death && !worm.death && worm.checkCollision(worm2)) {
					worm.death();
					System.out.println("Muerte de un gusano");
				}
			}

			transformer.getSpace(worm);

			if (worm.isDeath()) {
				deaths.add(worm);
			}

		}

		// Removal happens after the loop, so the indices stay valid while iterating.
		worms.removeAll(deaths);
		applet.fill(255);
		return deaths;

	}

	public void draw(int indexSpace) {
		for (int i = 0; i < worms.size(); i++) {
			Worm worm = worms.get(i);
			if (worm.space == indexSpace) {
				worm.draw();
			}

			// A worm that just changed surface is drawn on both: the live copy on its new surface,
			// and the old copy on the surface it left.
			if (worm.oldSpace == indexSpace) {
				worm.drawOld();
			}

		}

	}

}
