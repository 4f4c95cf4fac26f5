package update;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the program's update site, which can't be had: serves each file of a folder by its
 * name, so GET /version gives the newest version's number and GET /kidded.jar the program. Run:
 * java stubs/update/UpdateServer.java FOLDER PORT, then set UpdateSite=http://localhost:PORT in
 * KiddEd.properties.
 */
public final class UpdateServer {
	private UpdateServer() {
	}

	/** Starts serving the folder on the loopback address; port 0 takes a free one. */
	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " on port " + server.getAddress().getPort());
	}
}
