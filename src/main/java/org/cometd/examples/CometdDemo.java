/*
 * Runs one Jetty server on the given port that carries both CometD and a raw WebSocket endpoint,
 * and turns their events into reflective calls on the sketch. exec builds a name-to-method table
 * once and wraps it in a call helper that the WebSocket handler and the Bayeux listeners share.
 * The listeners can only be added after server.start(), because the BayeuxServer is read from the
 * servlet context then.
 */
package org.cometd.examples;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.CometdServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;

import processing.core.PApplet;

/**
 * The players' message server: CometD at /cometd/* and a plain WebSocket endpoint at /websocket,
 * both on one Jetty server. It calls back the sketch's suscribe, unSuscribe, eventListener, onMsg
 * and onClose methods, found by name as Processing libraries do; those the sketch lacks are
 * skipped.
 */
public class CometdDemo {

	private final PApplet sketch;

	public CometdDemo(PApplet sketch) {
		this.sketch = sketch;
	}

	public void exec(int port) throws Exception {
		// Keyed by name alone, so for an overloaded name only one method is kept, whichever
		// getMethods lists last.
		Map<String, Method> callbacks = new HashMap<String, Method>();
		for (Method method : sketch.getClass().getMethods()) {
			callbacks.put(method.getName(), method);
		}
		BiConsumer<String, Object[]> call = (name, args) -> {
			Method method = callbacks.get(name);
			if (method != null) {
				try {
					// The arguments are passed as they stand, so the sketch's method must take
					// exactly these parameters; a mismatch or a thrown exception is printed and
					// the event goes on.
					method.invoke(sketch, args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		Function<String, ServerChannel.MessageListener> listener = name -> (from, channel,
				message) -> {
			call.accept(name, new Object[] { from, message });
			// Returning true lets CometD go on delivering the message to subscribers.
			return true;
		};

		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		server.setHandler(context);

		ServletHolder cometd = new ServletHolder(new CometdServlet());
		// Init order 1 makes Jetty create the CometD servlet at start, which puts the BayeuxServer
		// attribute in place for the lookup below.
		cometd.setInitOrder(1);
		context.addServlet(cometd, "/cometd/*");
		context.addServlet(new ServletHolder(new WebSocketServlet() {
			public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
				return new WebSocket.OnTextMessage() {
					private Connection connection;

					public void onOpen(Connection connection) {
						this.connection = connection;
					}

					public void onMessage(String text) {
						call.accept("onMsg", new Object[] { connection, text });
					}

					public void onClose(int code, String message) {
						call.accept("onClose", new Object[] { connection });
					}
				};
			}
		}), "/websocket");

		server.start();
		BayeuxServer bayeux = (BayeuxServer) context.getServletContext().getAttribute(BayeuxServer.ATTRIBUTE);
		bayeux.getChannel(Channel.META_SUBSCRIBE).addListener(listener.apply("suscribe"));
		bayeux.getChannel(Channel.META_UNSUBSCRIBE).addListener(listener.apply("unSuscribe"));
		// The wildcard channel is created first, because getChannel gives null for a channel that
		// does not exist yet.
		bayeux.createIfAbsent("/chat/**");
		bayeux.getChannel("/chat/**").addListener(listener.apply("eventListener"));
	}

	/** Delivers data to that session alone, on channel "/chat/" + room. */
	public void sendMsg(ServerSession session, String room, Map<String, Object> data) {
		session.deliver(session, "/chat/" + room, data, null);
	}
}
