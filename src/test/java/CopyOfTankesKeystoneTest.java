/*
 * Starts the CopyOfTankesKeystone sketch and checks, from what it prints, that a WebSocket text
 * message, a WebSocket close and a CometD subscription on port 8080 each reach it.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.TimeUnit;

import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;
import org.junit.Test;

public class CopyOfTankesKeystoneTest {

	@Test
	public void webSocketMessagesAndSubscriptionsReachTheSketch() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured before the sketch starts, so every line it prints lands in the
		// buffer; autoflush makes each println visible at once.
		System.setOut(new PrintStream(printed, true));
		CopyOfTankesKeystone.main(new String[0]);
		Sketches.find(CopyOfTankesKeystone.class);

		WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://localhost:8080/websocket"), new WebSocket.Listener() {
				}).get(10, TimeUnit.SECONDS);
		socket.sendText("hola", true).get(10, TimeUnit.SECONDS);
		Sketches.waitFor(() -> printed.toString().contains("P5 msg:hola"));
		socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
		Sketches.waitFor(() -> printed.toString().contains("P5 closeConn"));

		org.eclipse.jetty.client.HttpClient http = new org.eclipse.jetty.client.HttpClient();
		http.start();
		BayeuxClient client = new BayeuxClient("http://localhost:8080/cometd",
				LongPollingTransport.create(null, http));
		client.handshake();
		client.getChannel("/chat/demo").subscribe((channel, message) -> {
		});
		// The expected text is exactly this concatenation, spelling included, so any change to
		// that printout fails the test.
		Sketches.waitFor(() -> printed.toString().contains("SUCRIBE/chat/democlient " + client.getId()));
	}
}
