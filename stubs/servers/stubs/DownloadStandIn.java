// Stands in for the firmware download server (download.example): GET of the files in a folder, over plain HTTP (port 80) and over HTTPS (port 443) with the certificate the app trusts.
package stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The download server on 127.0.0.1:80 and :443; a request path names a file under {@link #folder}, anything else is 404. */
public class DownloadStandIn {
	public static final int PORT = 80, TLS_PORT = 443;

	public final File folder;
	/** The paths asked for over HTTPS, in order. */
	public final List<String> tlsRequests = new CopyOnWriteArrayList<>();
	private final HttpServer server;
	private final HttpsServer tls;

	/** Starts serving folder; stop() frees the ports. */
	public static DownloadStandIn start(File folder) throws Exception {
		return new DownloadStandIn(folder);
	}

	private DownloadStandIn(File folder) throws Exception {
		this.folder = folder;
		HttpHandler files = ex -> {
			File f = new File(folder, ex.getRequestURI().getPath());
			boolean found = "GET".equals(ex.getRequestMethod()) && f.isFile()
					&& f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
			byte[] body = found ? Files.readAllBytes(f.toPath()) : new byte[0];
			ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		};
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", files);
		server.start();
		tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", TLS_PORT), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(RelayStandIn.serverTls()));
		tls.createContext("/", ex -> {
			tlsRequests.add(ex.getRequestURI().getPath());
			files.handle(ex);
		});
		tls.start();
	}

	public void stop() {
		server.stop(0);
		tls.stop(0);
	}
}
