/*
 * A small round dot that starts at a random spot near a given point, drifts at a fixed random
 * velocity, and accelerates downward each time gravity is called.
 */
package art.edu.p5.worms;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;

public class Particle {
  
  float r;
  PVector pos,speed,grav;
  float splash;
  int margin;
  
  PApplet parent;
  PImage image;
  
  int life = 0;
  
 public  Particle(PApplet parent,PImage image,float x,float y){
    this.r = 2f;
    this.image = image;
    this.splash = 5f;
    this.margin = 2;
    this.parent = parent;
    // Offsets the start point by up to 5 pixels on each axis, then clamps it inside the sketch
    // window.
    float x_initial = x + parent.random(-splash, splash);
    float y_initial = y + parent.random(-splash, splash);
    x_initial = PApplet.constrain(x_initial, 0,parent.width);
    y_initial = PApplet.constrain(y_initial, 0,parent.height);
    float xspeed = parent.random(-0.5f,0.5f);
    float yspeed = parent.random(-0.5f,0.5f);
    this.pos = new PVector(x_initial,y_initial);
    this.speed = new PVector(xspeed,yspeed);
    // Each gravity call adds 0.02 pixels per update to the downward speed, so after 50 calls the
    // vertical speed has grown by 1.
    this.grav = new PVector(0f,0.02f);
  }
  
  public void run(){
	  life+=1;
    pos.add(speed);
  }
  public void gravity(){
	  this.speed.add(grav);
  }
 /**
  * Uses whatever fill is current on the surface, so the caller sets the colour and alpha.
  */
 public void draw(PGraphics g){
	g.noStroke();
    g.ellipse(pos.x,pos.y,10,10);
  }
}
