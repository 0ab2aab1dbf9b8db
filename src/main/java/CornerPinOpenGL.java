/*
 * Runs the worms game across three keystone-warped surfaces. Each surface is an offscreen buffer
 * that gets flocking, worms, calibration labels and a text animation, and its texture is rendered
 * straight onto its corner-pin surface. CometdDemo callbacks tie each remote session to a worm:
 * suscribe creates it, eventListener steers or revives it, unSuscribe removes it, and sendMsg
 * reports deaths. Idle periods switch to automatic worms and later to text mode, using frame
 * deadlines that removeAutomatic resets.
 */
import art.edu.p5.worms.GeomFont;
import art.edu.p5.worms.SpaceTransformer;
import art.edu.p5.worms.Worm;
import art.edu.p5.worms.WormsSketch;

import codeanticode.glgraphics.GLGraphicsOffScreen;

import deadpixel.keystone.CornerPinSurface;
import deadpixel.keystone.Keystone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.examples.CometdDemo;
import org.eclipse.jetty.util.log.Log;

import processing.core.PApplet;

public class CornerPinOpenGL extends PApplet {

	GLGraphicsOffScreen[] offscreens;
	Keystone[] kss;
	CornerPinSurface[] surfaces;
	GeomFont[] geomFont;

	int size = 3;

	WormsSketch worms = null;
	glowFlocking[] glowFlocking = null;
	private CometdDemo cometdDemo;
	/**
	 * The two maps are kept in step: the session id finds the worm, and the worm finds the session
	 * used to send it messages.
	 */
	Map<String, Worm> wormsBySessionId = new HashMap<String, Worm>();
	Map<Worm, ServerSession> sessions = new HashMap<Worm, ServerSession>();

	/**
	 * These are absolute frame deadlines for automatic mode and text mode; removeAutomatic moves
	 * both forward from the current frame.
	 */
	long lastEvent = 100;
	long introText = 300;
	long newWorm = -1;
	long timeAutomatic = 500;
	long timeText = 800;
	/**
	 * Only draw adds to this list, so removeAutomatic never kills a player's worm.
	 */
	List<Worm> automaticWorms = new ArrayList<Worm>();

	boolean textMode = false;

	public void setup() {
		size(1024, 768, "codeanticode.glgraphics.GLGraphics");

		hint(ENABLE_OPENGL_4X_SMOOTH);
		hint(ENABLE_ACCURATE_TEXTURES);
		hint(ENABLE_NATIVE_FONTS);
		cometdDemo = new CometdDemo(this);
		try {
			cometdDemo.exec(8080);
		} catch (Exception e) {
			e.printStackTrace();
		}
		kss = new Keystone[size];
		surfaces = new CornerPinSurface[size];
		offscreens = new GLGraphicsOffScreen[size];
		glowFlocking = new glowFlocking[size];
		geomFont = new GeomFont[size];
		int w = 500;
		int h = 500;

		for (int i = 0; i < size; i++) {
			offscreens[i] = new GLGraphicsOffScreen(this, w, h);
			kss[i] = new Keystone(this);
			surfaces[i] = kss[i].createCornerPinSurface(w, h, 10);
			// Offsets the surfaces by 20 and 15 pixels per index: (0,0), (20,15) and (40,30).
			surfaces[i].moveTo(i * 20, i * 15);
			kss[i].toggleCalibration();

			// This is the same file name that the 'l' and 's' keys use for this index.
			kss[i].load("mapping-" + i + ".xml");
			glowFlocking[i] = new glowFlocking();
			glowFlocking[i].setup(this);
			geomFont[i] = new GeomFont();
			geomFont[i].setup(this, glowFlocking[0].p, "");

		}

		geomFont[0].text = "EdumO";
		geomFont[1].text = "Cumple";
		geomFont[2].text = "Feliz";

		worms = new WormsSketch();
		worms.setup(this, offscreens, glowFlocking[0].p);
		worms.transformer = new SpaceTransformer(offscreens, surfaces);

		// No automatic worms exist yet, so this just sets lastEvent to 500 and introText to 1300.
		removeAutomatic(); // start automatic mode

	}

	/**
	 * draw shares the applet's lock with the player handlers and keyPressed, so worm and map
	 * changes never happen in the middle of a frame.
	 */
	public synchronized void draw() {
		background(0);
		for (int i = 0; i < size; i++) {
			GLGraphicsOffScreen offscreen = offscreens[i];
			offscreen.beginDraw();
			offscreen.background(0);

			glowFlocking[i].draw(offscreen, textMode);
			ArrayList<Worm> wormsDeath = worms.update(i);
			// sockets
			for (int k = 0; k < wormsDeath.size(); k++) {

				Worm worm = wormsDeath.get(k);
				sendMsg(worm, "Estas Muerto!!");

			}

			worms.draw(i);

			if (kss[i].isCalibrating()) {
				offscreen.pushStyle();
				offscreen.textSize(40);
				offscreen.fill(255, 0, 0);
				offscreen.text(i + "-UP", offscreen.width / 2, 20);
				offscreen.text(i + "-L", 10, offscreen.height / 2);
				offscreen.text(i + "-DOWN", offscreen.width / 2,
						offscreen.height - 20);
				offscreen.text(i + "-R", offscreen.width - 90,
						offscreen.height / 2);
				offscreen.popStyle();
			}
			geomFont[i].draw(offscreen);

			offscreen.endDraw();
			// The buffer was closed just above, so its texture holds this frame.
			surfaces[i].render(offscreens[i].getTexture());

		}

		if (frameCount > lastEvent) {
			// Adds a worm every 100 to 150 frames while fewer than 8 exist; random(2) casts to
			// surface 0 or 1.
			if (frameCount > newWorm && worms.worms.size() < 8) {
				newWorm = (long) (frameCount + random(100, 150));
				automaticWorms.add(worms.addWorm((int) random(2)));
			}
			// Frames whose number modulo 100 is below 5 turn a random worm, left on even frames
			// and right on odd ones.
			if (frameCount % 100 < 5) {
				int worm = (int) random(worms.worms.size());
				Worm w = worms.worms.get(worm);

				if (frameCount % 2 == 0) {
					w.moveLeft();
				} else {
					w.moveRight();
				}

			}
		}

		// Past introText, start is called again on every frame; at frame 1400 it gets 1800, 1650
		// and 1500.
		if (frameCount > introText) {

			geomFont[0].start(frameCount + 400);
			geomFont[1].start(frameCount + 250);
			geomFont[2].start(frameCount + 100);

			textMode = true;
		}
		text(frameRate, 10, 20);
	}

	private void sendMsg(Worm worm, String msg) {

		// Worms without a stored session, such as automatic ones, get no message.
		if (!sessions.isEmpty()) {
			ServerSession session = sessions.get(worm);
			if (session != null) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("chat", msg);

				cometdDemo.sendMsg(session, "demo", params);
			}
		}

	}

	/**
	 * Kills and forgets the automatic worms, stops every text animation, clears textMode and
	 * restarts both deadlines.
	 */
	public void removeAutomatic() {
		if (!automaticWorms.isEmpty()) {

			for (int i = 0; i < automaticWorms.size(); i++) {
				Worm worm = automaticWorms.get(i);
				worm.death();
			}
			automaticWorms.clear();

		}
		for (int i = 0; i < size; i++) {
			geomFont[i].stop();
		}
		textMode = false;
		lastEvent = frameCount + timeAutomatic;
		introText = lastEvent + timeText;
	}

	public synchronized void suscribe(ServerSession session,
			ServerMessage message) {

		String cad = message.get("subscription").toString();
		System.out.println("SUCRIBE:" + cad + "client " + session.getId()
				+ session.getUserAgent());
		Worm worm = wormsBySessionId.get(session.getId());
		if (worm == null) {
			// Only a session id not seen before gets a new worm; reconnects keep the old one.
			worm = worms.addWorm((int) random(size));
			wormsBySessionId.put(session.getId(), worm);
		}
		sessions.put(worm, session);
		// A player joining ends automatic mode.
		removeAutomatic();
	}

	public synchronized void unSuscribe(ServerSession session,
			ServerMessage message) {
		Log.info("Monitored PAPPLET Unsubscribe from " + session + " for "
				+ message.get("subscription"));

		// The same worm key removes the worm from the game and from the session map.
		Worm worm = wormsBySessionId.remove(session.getId());
		worms.worms.remove(worm);

		sessions.remove(worm);

	}

	public synchronized void eventListener(ServerSession client, ServerMessage message) {
		// Every player message pushes automatic mode back, even if no worm matches the sender.
		lastEvent = frameCount + timeAutomatic;
		System.out.println("reicibiendo general DE COMETTDDD" + message
				+ "client " + client.getId());

		Worm worm = wormsBySessionId.get(client.getId());
		if (worm !=null) {

			if (worm.death) {
				worm.moreLife();
				worms.worms.add(worm);
			}

			Map<String, Object> data = message.getDataAsMap();

			// A chat value of button1 or :button1 turns left, and button2 or :button2 turns right.
			String button = data.get("chat").toString();
			if (button.equals("button1") || button.equals(":button1"))
				worm.moveLeft();
			else if (button.equals("button2") || button.equals(":button2"))
				worm.moveRight();
		} else   println("CAGO EN NO HAY WORM PERO VIENE SMS DE ALGUIEN");
		removeAutomatic();
	}

	public synchronized void keyPressed() {
		switch (key) {
		case 'c':
			// enter/leave calibration mode, where surfaces can be warped
			// and moved

			for (int i = 0; i < size; i++) {
				kss[i].toggleCalibration();
			}
			break;

		case 'l':
			// loads the saved layout
			for (int i = 0; i < size; i++) {
				kss[i].load("mapping-" + i + ".xml");
			}
			break;

		case 's':
			// saves the layout
			for (int i = 0; i < size; i++) {
				kss[i].save("mapping-" + i + ".xml");
			}
			break;
		case ' ':
			removeAutomatic();
			break;

		case 'r':
			if (!worms.worms.isEmpty()) {
				worms.worms.get(0).pos.set(200, 200, 0);
			}
			break;

		}
		if (keyCode == LEFT && !worms.worms.isEmpty()) {
			worms.worms.get(0).moveLeft();
		}
		if (keyCode == RIGHT && !worms.worms.isEmpty()) {
			worms.worms.get(0).moveRight();
		}

	}

	public static void main(String[] args) {
		PApplet.main(new String[] { "--bgcolor=#F0F0F0", "CornerPinOpenGL" });
	}
}
