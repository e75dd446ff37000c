// Stand-in for a network ESC/POS printer: a TCP listener that keeps the bytes of each connection.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Accepts connections on its port, reads each to its end and keeps what came, one entry per connection (a state
 * probe connects and closes at once, so its entry is empty). Nothing is written back, like the printers the app
 * drives.
 */
public class PrintingNetPrinter {
	private final ServerSocket server;
	private final List<byte[]> connections = new ArrayList<>();

	private PrintingNetPrinter(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "standin-netprinter-" + server.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	public static PrintingNetPrinter start(int port) {
		try {
			return new PrintingNetPrinter(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return server.getLocalPort();
	}

	/** The bytes of every connection that has ended, oldest first. */
	public synchronized List<byte[]> connections() {
		return new ArrayList<>(connections);
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	public static void main(String[] a) {
		PrintingNetPrinter p = start(a.length > 0 ? Integer.parseInt(a[0]) : 9100);
		System.out.println("stand-in network printer on port " + p.port());
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> read(s), "standin-netprinter-job");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void read(Socket s) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (Socket socket = s; InputStream in = socket.getInputStream()) {
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1)
				bytes.write(b, 0, n);
		} catch (IOException e) {
			// a reset ends the job like a close
		}
		synchronized (this) {
			connections.add(bytes.toByteArray());
		}
	}
}
