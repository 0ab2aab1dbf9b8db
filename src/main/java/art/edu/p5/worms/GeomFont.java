/*
 * Draws a text string centred on a graphics surface, with its fill alpha rising from a start frame
 * and, after stop, falling until the text is hidden; setup must run before draw because draw reads
 * the frame count through the stored applet.
 */
package art.edu.p5.worms;

import geomerative.RFont;
import geomerative.RG;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;

public class GeomFont {
	
	RFont font;
	PImage image = null;
	PApplet applet;
	public String text= "test";
	public long startTime=0;
	int color = 255;
	boolean fadeIn = true;
	int tint = 0;
	public void setup(PApplet parent, PImage glow, String text){
		this.applet = parent;
		this.image = glow;
		this.text = text;
		RG.init(parent);
		font = new RFont("Ala Carte.ttf",100,PApplet.CENTER);
	}
	/**
	 * Takes effect only after stop has cleared fadeIn; fadeIn starts true, so until then startTime
	 * stays 0 and the text fades in from the first frame.
	 */
	public void start(long moment){
		if(!fadeIn){
			
			this.startTime = moment;
			this.fadeIn = true;
		}
	}
	
	public void stop(){
		fadeIn = false;
		
	}
	
	public void draw(PGraphics g){
		
		if(applet.frameCount < startTime){
			return;
		}
		g.pushMatrix();
		g.translate(g.width/2, g.height/2);
		
		if(fadeIn){
			
			// Alpha equals the frames since start: 100 frames after start gives alpha 100, capped
			// at 255.
			tint = (int) (applet.frameCount - startTime );
			if(tint > 255 ){
				tint = 255;
			}
		}else{
			tint -=1;
		}
		
		// Below zero nothing is drawn, but the matrix pushed above is popped first so pushes and
		// pops stay balanced.
		if(tint < 0){
			g.popMatrix(); 
			return;
		}
		g.pushStyle();
		g.fill(color, tint);
		g.textAlign(PApplet.CENTER);
		g.textSize(100);
		g.text(text,0,0);
		g.popStyle();
		g.popMatrix();
		
		
	}
	
	

}
