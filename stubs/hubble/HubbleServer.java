// A stand-in for the Hubble server, for tries and tests here; it is not the real server.
// It takes the urlencoded form that HubbleCommunicator POSTs to /hubble, prints it, and answers
// 200 with one line: that form URL-decoded, written as GBK, which the client reads.
// Start: java stubs/hubble/HubbleServer.java PORT
package hubble;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class HubbleServer {

	// Port 0 takes a free port; the server's address tells which.
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/hubble", exchange -> {
			// The client encodes the form as ISO-8859-1, its default.
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			System.out.println(form);
			byte[] answer = (URLDecoder.decode(form, StandardCharsets.ISO_8859_1) + "\n").getBytes("GBK");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}
}
