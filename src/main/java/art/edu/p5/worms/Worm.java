/*
 * A worm that moves a fixed step per update, keeps a short trail of sampled positions, and draws a
 * dot at every other trail point. When it crosses to another surface, the old copy keeps moving
 * and drawing on the previous surface for 50 frames. When it dies it stops moving, shows squares,
 * then bursts into particles that fade out before isDeath reports it as finished.
 */
package art.edu.p5.worms;

import java.util.ArrayList;
import java.util.Random;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;

public class Worm {

  public PVector pos;
  PVector acc;
  int stroke = 0;
  int index = 0;
  PGraphics graphics;

  // To manage off screens.
  PGraphics oldGraphics;
  PVector oldPos;
  PVector oldAcc;
  /**
   * Frame count until which the old copy is still updated and drawn; -1 means it was never set.
   */
  long changeMoment = -1;

  /**
   * Holds up to 15 positions sampled every 6 updates, so it spans about 90 updates of travel.
   */
  CircularArrayList<PVector> tail;
  CircularArrayList<PVector> oldTail;

  ArrayList<Particle> plist = new ArrayList<Particle>();

  //To controls drawing.
  float angle = 2000000;
  float size = 1f;

  // This is a counter, no more, no less.
  long cont = 0;
  PApplet applet;
  int capacity = 15;

  // on wich off screen the worm is.
  int space = 0;
  int oldSpace = 0;

  PImage glow;
  PImage minGlow;

  //To manage life and death.
  public boolean death = false;
  long deathMoment = -1;
  long explodeMoment = -1;

  public Worm(PApplet applet, PVector pos, PVector acc, PGraphics graphics, int space, PImage glow) {
    this.glow = glow;
    minGlow = glow.get();
    minGlow.resize(glow.width/2, glow.height/2);

    this.applet = applet;

    this.pos = pos;
    this.acc = acc;
    this.graphics = graphics;
    tail = new CircularArrayList<PVector>(capacity);

    Random random = new Random();

    // Each channel falls in 100 to 249, which keeps colours away from dark values.
    stroke = graphics.color(random.nextInt(150) + 100, random.nextInt(150) + 100, random.nextInt(150) + 100);

    this.space = space;
  }

  public void update() {
    cont += 1;
 
      if (cont % 6 == 0) {
        // When the trail is full, the oldest sample is dropped before the newest is added.
        if (tail.capacity() == tail.size()) {

          tail.remove(0);
        }
        tail.add(pos.get());
      }
      // A dying worm stops moving, but its trail still records the same point.
      if (!death) {
        pos.add(acc);
      }
      if (isDrawOld()) {

        if (cont % 6 == 0) {
          if (oldTail.capacity() == oldTail.size()) {

            oldTail.remove(0);
          }
          oldTail.add(oldPos.get());
        }
        oldPos.add(oldAcc);
      }
    

  }

  public boolean isDeath() {
    // True only after the 400 updates scheduled by death have passed.
    if (death && cont > deathMoment) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * True when this head is within 6 pixels of any trail point of the other worm on the same
   * surface; worms on different surfaces never collide.
   */
  public boolean checkCollision(Worm worm) {
    if (worm.space == this.space) {
      int size = worm.tail.size();
      for (int i = size - 1; i >= 0; i--) {
        PVector tai = worm.tail.get(i);
        if (pos.dist(tai) < 6) {
          return true;
        }
      }
      return false;
    } else {
      return false;
    }
  }

  public void death() {

    this.death = true;
    // Squares show for the first 200 updates, particles for the next 200, and then the worm is
    // removed.
    this.deathMoment = cont + 400;
    explodeMoment = cont + 200;

  }

  public void moreLife() {
    this.death = false;
    this.deathMoment = -1;
    explodeMoment = -1;
  }

  public void drawOld() {
    if (isDrawOld()) {
      draw(oldGraphics, oldTail);
    }
  }

  public void draw() {

    draw(graphics, tail);
  }

  private boolean isDrawOld() {
    if (changeMoment > -1 && changeMoment > applet.frameCount) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Must be called before space is updated, because oldSpace copies the current space; the old
   * trail keeps its samples, and the new surface starts with an empty trail.
   */
  public void change(PGraphics newPGraphics) {
    changeMoment = applet.frameCount + 50;
    oldGraphics = graphics;
    oldPos = pos.get();
    oldAcc = acc.get();
    oldSpace = space;
    oldTail = tail;
    tail = new CircularArrayList<PVector>(capacity);
    graphics = newPGraphics;

  }

  public void draw(PGraphics graphics, CircularArrayList<PVector> tail) {

    graphics.pushStyle();
    graphics.noFill();
    graphics.stroke(stroke, 150f);

    if (angle > 4000000) {
      angle = 2900000;
    }
    int mode = 3;

    graphics.pushMatrix();
    // Steps back from the newest sample by 2, so at most 8 of the 15 points are drawn.
    for (int i = tail.size() - 1; i >= 0; i -= 2) {
      graphics.pushMatrix();
      PVector tai = tail.get(i);

      graphics.translate(tai.x, tai.y);
      angle = 0.0001f * i;
      switch (mode) {
        case 0:
          graphics.fill(stroke);
          graphics.ellipse(0, 0, 10, 15);
          break;
        case 1:
          graphics.rectMode(PApplet.CENTER);
          graphics.fill(stroke);
          graphics.rect(0, 0, 5, 10);
          break;

        case 2:
          graphics.line(0, 0, 5, 15);
          break;
        case 3:
          graphics.fill(stroke);
          if (!death) {
            graphics.ellipse(0, 0, 10, 10);
          } else if (cont < deathMoment) {
            graphics.imageMode(PApplet.CENTER);
            graphics.tint(stroke);
            if (cont < explodeMoment) {
              graphics.rect(0, 0, 10, 10);
            } else {
              if (plist.isEmpty()) {
                // Spawns 15 particles once, at the origin of the current trail point's
                // translation; the same list is then advanced once for every drawn trail point in
                // each frame.
                for (int j = 0; j < capacity; j++) {
                  plist.add(new Particle(applet, minGlow, 0, 0));
                }
              } else {
                float dif = deathMoment - explodeMoment;
                float difCurrent = deathMoment - cont;
                // Alpha falls as death nears: with 200 updates in the phase and 100 remaining,
                // map(50, 0, 200, 0, 255) gives about 63.
                float tintt = PApplet.map(difCurrent / 2f, 0, dif, 0, 255);
                graphics.fill(stroke, (int) tintt);
                for (int j = 0; j < plist.size(); j++) {

                  Particle p = plist.get(j);
                  p.run();
                  p.draw(graphics);
                }
              }
            }
          }

          break;
      }

      graphics.popMatrix();
      graphics.fill(255);
      graphics.ellipse(10, 10, 10, 10);
    }
    graphics.popMatrix();

    graphics.popStyle();
  }

  /**
   * Turns the heading a quarter turn; with y pointing down, a negative angle turns
   * counter-clockwise on screen.
   */
  public void moveLeft() {
    acc.rotate(-PApplet.HALF_PI);
  }

  public void moveRight() {
    acc.rotate(PApplet.HALF_PI);
  }
}
