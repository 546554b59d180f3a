// Stands in for the firmware download server (download.example:80): plain HTTP GET of the files in a folder.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** The download server on 127.0.0.1:80; a request path names a file under {@link #folder}, anything else is 404. */
public class DownloadStandIn {
	public static final int PORT = 80;

	public final File folder;
	private final HttpServer server;

	/** Starts serving folder; stop() frees the port. */
	public static DownloadStandIn start(File folder) throws IOException {
		return new DownloadStandIn(folder);
	}

	private DownloadStandIn(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", ex -> {
			File f = new File(folder, ex.getRequestURI().getPath());
			boolean found = "GET".equals(ex.getRequestMethod()) && f.isFile()
					&& f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
			byte[] body = found ? Files.readAllBytes(f.toPath()) : new byte[0];
			ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}
}
