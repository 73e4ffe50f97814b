import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Plain stand-in for the game server (port 30803) and the billing server (port 7781) that
 * ServerConnection talks to; the real servers are not rebuilt. Everything is kept in memory and
 * every reply is computed from what clients have sent: uploaded names and scores become the
 * rankings, challenge letters and gifts go to the number they were sent to, reported characters
 * are handed back. It never answers a purchase or full-version check as paid: 771 is always
 * result 0, 1795 always result -4, 1281 is never sent, and port 7781 always answers "0000".
 *
 * Run it with "java GameServer [bind address]", or from a test with start("127.0.0.1") and stop().
 */
public class GameServer {
	public static final int GAME_PORT = 30803;
	public static final int BILLING_PORT = 7781;

	/** Latin-1 maps every byte to one char and back, so text in the phone's own encoding passes through unchanged. */
	private static final String BYTES = "ISO-8859-1";

	/** Game index (GameMenu.scores) for each wire code 1..5, the inverse of ServerConnection.toWireCode. */
	private static final int[] GAME_OF_WIRE = { -1, 2, 4, 3, 1, 0 };

	private static final int WAITING = 0, DELIVERED = 1, DECLINED = 2, BEATEN = 3;
	private static final long DAY = 24L * 60 * 60 * 1000;

	private static class Player {
		int id;
		String phone;
		String name = "";
		int[] scores = new int[5]; // by game index, as in GameMenu.scores
	}

	private static class Letter {
		int id;
		String from, fromName, to, text;
		int category; // wire code
		int score;
		long sent;
		int status = WAITING;
	}

	private static class Gift {
		String from, to;
		int item;
	}

	// Shared state; every access holds the lock of this GameServer.
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final List<Letter> letters = new ArrayList<Letter>();
	private final List<Gift> gifts = new ArrayList<Gift>();
	private final Map<String, Set<Integer>> characters = new HashMap<String, Set<Integer>>();
	private int nextPlayerId = 1;
	private int nextLetterId = 1;

	private ServerSocket gameSocket, billingSocket;
	private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
	private Thread gameThread, billingThread;
	private volatile boolean verbose;

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "0.0.0.0";
		GameServer server = start(host);
		server.verbose = true;
		System.out.println("GameServer on " + host + " ports " + GAME_PORT + " and " + BILLING_PORT);
		server.gameThread.join();
		server.billingThread.join();
	}

	/** Binds both ports on the given address and serves them on daemon threads. */
	public static GameServer start(String host) throws IOException {
		GameServer server = new GameServer();
		InetAddress address = InetAddress.getByName(host);
		server.gameSocket = bind(address, GAME_PORT);
		try {
			server.billingSocket = bind(address, BILLING_PORT);
		} catch (IOException e) {
			server.gameSocket.close();
			throw e;
		}
		server.gameThread = server.acceptLoop(server.gameSocket, true);
		server.billingThread = server.acceptLoop(server.billingSocket, false);
		return server;
	}

	/** Closes both listening sockets and any open connection; returns once the ports are free. */
	public void stop() {
		closeQuietly(gameSocket);
		closeQuietly(billingSocket);
		try {
			// A socket closed under a blocked accept() is only released when that thread leaves it.
			gameThread.join(2000);
			billingThread.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (open) {
			for (Iterator<Socket> it = open.iterator(); it.hasNext();) {
				closeQuietly(it.next());
			}
			open.clear();
		}
	}

	private static ServerSocket bind(InetAddress address, int port) throws IOException {
		ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(address, port));
		return socket;
	}

	private static void closeQuietly(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
		}
	}

	private Thread acceptLoop(final ServerSocket listener, final boolean game) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!listener.isClosed()) {
					try {
						final Socket s = listener.accept();
						open.add(s);
						Thread worker = new Thread(new Runnable() {
							public void run() {
								try {
									s.setSoTimeout(30000);
									s.setTcpNoDelay(true);
									if (game) {
										serveGame(s);
									} else {
										serveBilling(s);
									}
								} catch (IOException e) {
									// the client went away; nothing to keep
								} finally {
									open.remove(s);
									closeQuietly(s);
								}
							}
						}, "GameServer-conn");
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						// accept fails once the listener is closed
					}
				}
			}
		}, game ? "GameServer-30803" : "GameServer-7781");
		t.setDaemon(true);
		t.start();
		return t;
	}

	// ---- port 7781: billing, always unpaid ----

	/** Reads "\x01&APP_ID&code&phone$$" (up to "$$", EOF or 256 bytes) and answers "0000". */
	private void serveBilling(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		StringBuffer request = new StringBuffer();
		int prev = -1;
		int c;
		while (request.length() < 256 && (c = in.read()) != -1) {
			request.append((char) c);
			if (c == '$' && prev == '$') {
				break;
			}
			prev = c;
		}
		log("7781 " + printable(request.toString()) + " => 0000");
		OutputStream out = s.getOutputStream();
		out.write("0000".getBytes("US-ASCII")); // never starts with '1': never paid
		out.flush();
	}

	// ---- port 30803: framed requests ----

	/** Serves one connection: frames in, one framed reply per frame, until the client closes. */
	private void serveGame(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		while (true) {
			int length;
			try {
				length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
			} catch (EOFException e) {
				return;
			}
			if (length < 4) {
				return; // no room for an opcode: not our client
			}
			byte[] body = new byte[length - 2];
			in.readFully(body);
			byte[] reply = handle(body);
			out.write(reply); // one write, so the client gets the frame in one read
			out.flush();
		}
	}

	/** Computes the reply frame for one request body. */
	byte[] handle(byte[] body) {
		int op = (body[0] & 255) | (body[1] & 255) << 8;
		// Zero-pad short requests so every field reads as empty or 0.
		byte[] b = new byte[Math.max(body.length, 96)];
		System.arraycopy(body, 0, b, 0, body.length);
		Reply r;
		synchronized (this) {
			switch (op) {
				case 512: r = upload(b); break;
				case 514: r = sendLetter(b); break;
				case 516: r = inbox(b, 517); break;
				case 538: r = inbox(b, 539); break;
				case 518: r = resolve(b, DECLINED, 519); break;
				case 520: r = resolve(b, BEATEN, 521); break;
				case 522: r = results(b); break;
				case 526: r = notice(); break;
				case 528: r = sendGift(b); break;
				case 530: r = receiveGifts(b); break;
				case 532: r = listCharacters(b); break;
				case 534: r = addCharacter(b); break;
				case 770: r = new Reply(771, 0); break;   // purchase: never paid
				case 1794: r = new Reply(1795, -4); break; // full-version check: not unlocked
				case 1792: r = new Reply(1793, 0); break;
				default: r = new Reply(op + 1, 0); break;
			}
		}
		log(op + " " + printable(str(b, 2, 12)) + " => " + r.op + " result " + r.result);
		return r.frame();
	}

	// 512: [2] phone, [14] name, [26] scores by wire code 1..5. Reply 513: the rankings.
	private Reply upload(byte[] b) {
		Player me = player(str(b, 2, 12));
		me.name = str(b, 14, 12);
		for (int wire = 1; wire <= 5; wire++) {
			me.scores[GAME_OF_WIRE[wire]] = i32(b, 26 + 4 * (wire - 1));
		}
		Reply r = new Reply(513, 0);
		r.i32(rank(me, 6));
		r.i32(value(me, 6));
		r.u8(0);
		for (int list = 0; list < 6; list++) {
			r.u8(0);
			r.i32(rank(me, list));
			r.u8(0); // level
		}
		int[] order = { 6, 0, 1, 2, 3, 4, 5 };
		for (int i = 0; i < order.length; i++) {
			List<Player> top = top(order[i]);
			r.u8(top.size());
			for (int j = 0; j < top.size(); j++) {
				Player p = top.get(j);
				r.i32(p.id);
				r.str(p.phone, 12);
				r.str(p.name, 12);
				r.i32(value(p, order[i]));
			}
		}
		return r;
	}

	/** List 6 and 0: the sum of the five scores; list k = 1..5: the score of the game with wire code k. */
	private static int value(Player p, int list) {
		if (list == 0 || list == 6) {
			int sum = 0;
			for (int i = 0; i < 5; i++) {
				sum += p.scores[i];
			}
			return sum;
		}
		return p.scores[GAME_OF_WIRE[list]];
	}

	/** 1 + the number of players with a strictly higher value. */
	private int rank(Player me, int list) {
		int mine = value(me, list);
		int rank = 1;
		for (Iterator<Player> it = players.values().iterator(); it.hasNext();) {
			if (value(it.next(), list) > mine) {
				rank++;
			}
		}
		return rank;
	}

	/** The best five of a list, highest first, among players the client can show (phone of 10 or 11 characters). */
	private List<Player> top(final int list) {
		List<Player> all = new ArrayList<Player>();
		for (Iterator<Player> it = players.values().iterator(); it.hasNext();) {
			Player p = it.next();
			if (listable(p.phone)) {
				all.add(p);
			}
		}
		Collections.sort(all, new Comparator<Player>() {
			public int compare(Player a, Player b) {
				int va = value(a, list), vb = value(b, list);
				if (va != vb) {
					return va > vb ? -1 : 1;
				}
				return a.id - b.id;
			}
		});
		return all.size() > 5 ? all.subList(0, 5) : all;
	}

	/** The client cuts listed phones with substring(6,10) or (7,11), so only 10 or 11 plain ASCII characters are safe. */
	private static boolean listable(String phone) {
		if (phone.length() != 10 && phone.length() != 11) {
			return false;
		}
		for (int i = 0; i < phone.length(); i++) {
			char c = phone.charAt(i);
			if (c <= ' ' || c > '~') {
				return false;
			}
		}
		return true;
	}

	// 514: [2] sender phone, [14] category, [15] score, [19] sender name, [31] text, [72] recipient.
	private Reply sendLetter(byte[] b) {
		Letter l = new Letter();
		l.from = str(b, 2, 12);
		l.category = b[14] & 255;
		l.score = i32(b, 15);
		l.fromName = str(b, 19, 12);
		l.text = str(b, 31, 40);
		l.to = str(b, 72, 12);
		l.sent = System.currentTimeMillis();
		boolean delivered = l.to.length() > 0;
		if (delivered) {
			l.id = nextLetterId++;
			letters.add(l);
		}
		Reply r = new Reply(515, 0);
		r.u8(0);
		r.str(l.to, 12);
		r.u8(delivered ? 1 : 0); // [16] pendingBonus
		return r;
	}

	// 516 / 538: [2] phone, [14] free slots. Hands out waiting letters, oldest first.
	private Reply inbox(byte[] b, int replyOp) {
		String phone = str(b, 2, 12);
		int free = Math.max(0, (int) b[14]);
		List<Letter> out = new ArrayList<Letter>();
		for (int i = 0; i < letters.size() && out.size() < Math.min(free, 127); i++) {
			Letter l = letters.get(i);
			if (l.status == WAITING && l.to.equals(phone)) {
				out.add(l);
			}
		}
		Reply r = new Reply(replyOp, 0);
		r.u8(out.size());
		for (int i = 0; i < out.size(); i++) {
			Letter l = out.get(i);
			l.status = DELIVERED;
			r.i32(l.id);
			r.str(l.from, 12);
			r.u8(l.category);
			r.i32(l.score);
			r.str(l.fromName, 12);
			r.str(l.text, 40);
		}
		if (replyOp == 517) {
			Player me = players.get(phone);
			r.i32(me == null ? 0 : value(me, 6));
		}
		return r;
	}

	// 518 / 520: [2] id of a delivered letter the player declined / beat.
	private Reply resolve(byte[] b, int status, int replyOp) {
		int id = i32(b, 2);
		for (int i = 0; i < letters.size(); i++) {
			Letter l = letters.get(i);
			if (l.id == id && l.status == DELIVERED) {
				l.status = status;
			}
		}
		return new Reply(replyOp, 0);
	}

	// 522: [2] phone, [14] max. Reports the sender's declined and beaten letters once each.
	private Reply results(byte[] b) {
		String phone = str(b, 2, 12);
		int max = Math.min(10, Math.max(0, (int) b[14]));
		List<Letter> out = new ArrayList<Letter>();
		for (Iterator<Letter> it = letters.iterator(); it.hasNext() && out.size() < max;) {
			Letter l = it.next();
			if (l.from.equals(phone) && (l.status == DECLINED || l.status == BEATEN)) {
				out.add(l);
				it.remove(); // reported: the letter is done
			}
		}
		long now = System.currentTimeMillis();
		int beaten = 0, declined = 0;
		Reply r = new Reply(523, 0);
		r.u8(out.size());
		for (int i = 0; i < out.size(); i++) {
			Letter l = out.get(i);
			r.str(nameOf(l.to), 12);
			r.u8(l.category);
			r.s16((int) Math.min(32767, (now - l.sent) / DAY));
			r.i32(l.score);
			r.u8(l.status);
			if (l.status == BEATEN) {
				beaten++;
			} else {
				declined++;
			}
		}
		r.s16(beaten);   // gained
		r.s16(declined); // bonus: shown as the number given up
		return r;
	}

	/** The name a phone uploaded, or the phone itself. */
	private String nameOf(String phone) {
		Player p = players.get(phone);
		return p != null && p.name.length() > 0 ? p.name : phone;
	}

	// 526: a notice built from what the server holds.
	private Reply notice() {
		int waiting = 0;
		for (int i = 0; i < letters.size(); i++) {
			if (letters.get(i).status == WAITING) {
				waiting++;
			}
		}
		String text = "Players: " + players.size() + ". Letters: " + letters.size()
				+ " (" + waiting + " waiting). Gifts waiting: " + gifts.size() + ".";
		Reply r = new Reply(527, 0);
		r.str(text, 200);
		return r;
	}

	// 528: [2] sender phone, [14] recipient phone, [26] item. Result 1 when stored.
	private Reply sendGift(byte[] b) {
		Gift g = new Gift();
		g.from = str(b, 2, 12);
		g.to = str(b, 14, 12);
		g.item = i32(b, 26);
		boolean stored = g.to.length() > 0;
		if (stored) {
			gifts.add(g);
		}
		return new Reply(529, stored ? 1 : 0);
	}

	// 530: [2] phone, [14] max. Hands out the gifts sent to this phone, once each.
	private Reply receiveGifts(byte[] b) {
		String phone = str(b, 2, 12);
		int max = Math.min(10, Math.max(0, i32(b, 14)));
		Reply r = new Reply(531, 0);
		List<Gift> out = new ArrayList<Gift>();
		for (Iterator<Gift> it = gifts.iterator(); it.hasNext() && out.size() < max;) {
			Gift g = it.next();
			if (g.to.equals(phone)) {
				out.add(g);
				it.remove();
			}
		}
		r.u8(out.size());
		for (int i = 0; i < out.size(); i++) {
			Gift g = out.get(i);
			r.str(nameOf(g.from), 12);
			r.i32(g.item);
		}
		return r;
	}

	// 532: [2] phone. Returns the characters this phone reported with 534.
	private Reply listCharacters(byte[] b) {
		Set<Integer> owned = characters.get(str(b, 2, 12));
		List<Integer> list = owned == null ? new ArrayList<Integer>() : new ArrayList<Integer>(owned);
		if (list.size() > 127) {
			list = list.subList(0, 127);
		}
		Reply r = new Reply(533, 0);
		r.u8(list.size());
		for (int i = 0; i < list.size(); i++) {
			r.i32(list.get(i).intValue());
		}
		return r;
	}

	// 534: [2] phone, [14] character.
	private Reply addCharacter(byte[] b) {
		String phone = str(b, 2, 12);
		Set<Integer> owned = characters.get(phone);
		if (owned == null) {
			owned = new TreeSet<Integer>();
			characters.put(phone, owned);
		}
		owned.add(Integer.valueOf(i32(b, 14)));
		return new Reply(535, 0);
	}

	private Player player(String phone) {
		Player p = players.get(phone);
		if (p == null) {
			p = new Player();
			p.id = nextPlayerId++;
			p.phone = phone;
			players.put(phone, p);
		}
		return p;
	}

	// ---- encoding ----

	private static int i32(byte[] b, int o) {
		return (b[o] & 255) | (b[o + 1] & 255) << 8 | (b[o + 2] & 255) << 16 | (b[o + 3] & 255) << 24;
	}

	/** A cN field: its bytes as Latin-1, trimmed like the client does. */
	private static String str(byte[] b, int o, int n) {
		try {
			return new String(b, o, n, BYTES).trim();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static String printable(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			sb.append(c >= ' ' && c <= '~' ? c : '.');
		}
		return sb.toString();
	}

	private void log(String line) {
		if (verbose) {
			System.out.println(line);
		}
	}

	/** A reply body: [0] u16 op, [2] s8 result, then the payload. */
	private static class Reply {
		final int op;
		final int result;
		private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

		Reply(int op, int result) {
			// Paid answers are never sent, whatever the caller asked for.
			if (op == 1281) {
				op = 0;
				result = 0;
			} else if (op == 771) {
				result = 0;
			} else if (op == 1795) {
				result = -4;
			}
			this.op = op;
			this.result = result;
			s16(op);
			u8(result);
		}

		void u8(int v) {
			buf.write(v & 255);
		}

		void s16(int v) {
			buf.write(v & 255);
			buf.write(v >>> 8 & 255);
		}

		void i32(int v) {
			buf.write(v & 255);
			buf.write(v >>> 8 & 255);
			buf.write(v >>> 16 & 255);
			buf.write(v >>> 24 & 255);
		}

		/** Writes exactly n bytes: the string's bytes, cut or zero-padded. */
		void str(String s, int n) {
			byte[] bytes;
			try {
				bytes = s.getBytes(BYTES);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			for (int i = 0; i < n; i++) {
				buf.write(i < bytes.length ? bytes[i] : 0);
			}
		}

		/** The framed reply: u16 total length, then the body, zero-padded to the 17 bytes 515 needs at least. */
		byte[] frame() {
			byte[] body = buf.toByteArray();
			int length = Math.max(body.length, 17) + 2;
			byte[] frame = new byte[length];
			frame[0] = (byte) length;
			frame[1] = (byte) (length >>> 8);
			System.arraycopy(body, 0, frame, 2, body.length);
			return frame;
		}
	}
}
