/*
 * Starts a CometdDemo server on a plain black 1024x768 sketch. Its subscription, event and
 * WebSocket callbacks only log what they receive, and users is never filled.
 */
import art.edu.p5.worms.Worm;

import java.util.HashMap;
import java.util.Map;

import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.examples.CometdDemo;
import org.eclipse.jetty.websocket.WebSocket;

import processing.core.PApplet;

public class CopyOfTankesKeystone extends PApplet {

	private CometdDemo cometdDemo;
	Map<String, Worm> users = new HashMap<String, Worm>();

	public void setup() {
		size(1024, 768, P2D);
		cometdDemo = new CometdDemo(this);
		try {
			// If exec throws, the exception is printed and setup returns, so the sketch still
			// opens and draws.
			cometdDemo.exec(8080);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void draw() {
		background(0);
	}

	// COMETD

	public void suscribe(ServerSession session, ServerMessage message) {
		String cad = message.get("subscription").toString();
		System.out.println("SUCRIBE" + cad + "client " + session.getId());
	}

	public void eventListener(ServerSession client, ServerMessage message) {

		System.out.println("reicibiendo general DE COMETTDDD" + message + "client "
				+ client.getId());

	}

	// WebSocket

	public void onMsg(WebSocket.Connection connection, String msg) {

		// Only logs the text, and ignores the connection.
		println("P5 msg:" + msg);
	}

	public void onClose(WebSocket.Connection connection) {

		println("P5 closeConn " + connection);

	}

	public static void main(String[] args) {
		PApplet.main(new String[] { "--bgcolor=#F0F0F0", "CopyOfTankesKeystone" });
	}
}
