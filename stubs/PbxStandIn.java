/*
 * Stand-in for the PBX engine, its media server and its SIP proxy. Those are servers that
 * command phones and are not rebuilt here. The stand-in prints the commands the admin sends
 * them, answers each one, and passes typed lines (or lines given to send) to the admin as PBX events.
 *
 * Run: java stubs/PbxStandIn.java PORT
 */
package stubs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PbxStandIn {
	private final ServerSocket server = new ServerSocket();
	private final PrintStream out;
	private final Thread acceptor;
	private final Map<Socket, Writer> conns = new LinkedHashMap<>(); // guarded by itself
	private final Map<String, String> talkers = new LinkedHashMap<>(); // "tenant room tid" -> info line, guarded by itself
	private int rooms; // guarded by this
	private boolean closed; // guarded by conns

	public PbxStandIn(int port, PrintStream out) throws IOException {
		this.out = out;
		try {
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		} catch (IOException e) {
			server.close();
			throw e;
		}
		acceptor = new Thread(this::acceptLoop, "pbx-standin-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Writer w = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), UTF_8));
				synchronized (conns) {
					if (closed) {
						s.close();
						return;
					}
					conns.put(s, w);
				}
				Thread t = new Thread(() -> serve(s, w), "pbx-standin-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// server closed, or one accept failed: the loop condition decides
			}
		}
	}

	private void serve(Socket s, Writer w) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8))) {
			for (String line; (line = in.readLine()) != null; ) {
				if (line.isEmpty())
					continue;
				String[] f = line.split(" ", -1);
				String target = f.length > 1 ? f[1] : "";
				String cmd = decode(f, 2), sub = decode(f, 3), add = decode(f, 4);
				out.println("target=" + target + " command=" + cmd + " subhead=" + sub + " addinfo=" + add);
				write(w, "res " + f[0] + " " + URLEncoder.encode(reply(cmd, sub), UTF_8));
			}
		} catch (IOException e) {
			// link dropped
		} finally {
			synchronized (conns) {
				conns.remove(s);
			}
			try {
				s.close();
			} catch (IOException e) {
				// already gone
			}
		}
	}

	private static String decode(String[] f, int i) {
		if (i >= f.length)
			return "";
		try {
			return URLDecoder.decode(f[i], UTF_8);
		} catch (IllegalArgumentException e) {
			return f[i];
		}
	}

	private String reply(String cmd, String sub) {
		String[] k = sub.trim().split(" +");
		switch (cmd) {
		case "makecall":
			synchronized (this) {
				return "succeeded:room" + ++rooms;
			}
		case "pbx.gettalkerinfo": {
			String info = null;
			if (k.length >= 3)
				synchronized (talkers) {
					info = talkers.get(k[0] + " " + k[1] + " " + k[2]);
				}
			return info != null ? info : "failed: talker not found";
		}
		case "pbx.gettalkerinfos": {
			StringJoiner j = new StringJoiner("\n");
			if (k.length >= 2)
				synchronized (talkers) {
					String prefix = k[0] + " " + k[1] + " ";
					for (Map.Entry<String, String> e : talkers.entrySet())
						if (e.getKey().startsWith(prefix))
							j.add(e.getValue());
				}
			return j.length() > 0 ? j.toString() : "failed: room not found";
		}
		default:
			return "succeeded";
		}
	}

	private static void write(Writer w, String line) {
		synchronized (w) {
			try {
				w.write(line);
				w.write("\n");
				w.flush();
			} catch (IOException e) {
				// the reader thread sees the drop and forgets the link
			}
		}
	}

	/** Passes one line, as it is, to every open admin connection as a PBX event. */
	public void send(String line) {
		if (line == null || line.trim().isEmpty())
			return;
		remember(line);
		List<Writer> ws;
		synchronized (conns) {
			ws = new ArrayList<>(conns.values());
		}
		for (Writer w : ws)
			write(w, line);
	}

	private void remember(String line) {
		String[] f = line.trim().split(" +");
		if (f.length < 2)
			return;
		synchronized (talkers) {
			if (f[1].startsWith("U") && f.length >= 12)
				talkers.put(f[0] + " " + f[5] + " " + f[6], String.join(",", f[7], f[2], f[2], f[6], f[3], f[11]));
			else if (f[1].startsWith("R") && f.length >= 6)
				talkers.remove(f[0] + " " + f[5] + " " + f[3]);
		}
	}

	/** Closes the listening socket and every open connection. */
	public void close() {
		List<Socket> ss;
		synchronized (conns) {
			closed = true;
			ss = new ArrayList<>(conns.keySet());
			conns.clear();
		}
		try {
			server.close();
			if (Thread.currentThread() != acceptor)
				acceptor.join(5000); // the port is only released once the blocked accept has returned
		} catch (IOException e) {
			// nothing to do
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (Socket s : ss)
			try {
				s.close();
			} catch (IOException e) {
				// nothing to do
			}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java stubs/PbxStandIn.java PORT");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		PbxStandIn pbx = new PbxStandIn(port, System.out);
		System.out.println("PBX stand-in listening on 127.0.0.1:" + port
				+ "; typed lines are sent as PBX events: reg TENANT USER true|false, vm TENANT USER, or a raw event line");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
		for (String line; (line = in.readLine()) != null; )
			pbx.send(line);
		pbx.acceptor.join(); // stdin ended: keep serving in the background
	}
}
