/*
 * Stub: stands in for the atmosphere pack server, which can't be had here. A small HTTP server on
 * localhost that serves the files of one folder (the packs in stubs/content), answers
 * "Range: bytes=N-" with 206 and the rest of the file (Start resumes that way), and 404 for a
 * missing file.
 *
 * Run from the project's root: java stubs/ContentServer.java [port] [folder]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ContentServer {
	/** The port that res/values/arrays.xml (atmo_urls) names. */
	public static final int PORT = 8765;

	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				byte[] data = Files.readAllBytes(file.toPath());
				int from = 0;
				int status = 200;
				String range = exchange.getRequestHeaders().getFirst("Range");
				if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
					from = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), data.length);
					status = 206;
					exchange.getResponseHeaders().set("Content-Range",
							"bytes " + from + "-" + (data.length - 1) + "/" + data.length);
				}
				exchange.sendResponseHeaders(status, data.length - from);
				OutputStream out = exchange.getResponseBody();
				out.write(data, from, data.length - from);
				out.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		File folder = new File(args.length > 1 ? args[1] : "stubs/content");
		start(port, folder);
		System.out.println("Serving " + folder + " on http://localhost:" + port + "/");
	}
}
