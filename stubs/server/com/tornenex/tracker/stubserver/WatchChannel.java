/*
 * Stand-in for the tracker server's watch channel: the TCP side that the app's service.IOLoader
 * speaks, on 127.0.0.1, sharing TrackerState with TrackerServer (which starts it at its HTTP port
 * + 1). It stands for the server and the watches behind it.
 *
 * Packets as socket.DataCommand lays them out, multi-byte values low byte first: type, tag (echoed
 * in answers), length of the whole packet (2), IMEI in BCD (8), time in s (4), status, body, and
 * CRC-16/MODBUS of all bytes before it (2). A packet with a wrong CRC is dropped.
 *
 * A connection starts with a login packet (0xC0, text "<phone>,<MD5 password>"); a wrong login,
 * or any other packet first, ends it. For a watch the state knows it answers like the watch:
 *   0xC5 locate (mode)      status 1, then a fix at the watch's place (TrackerState.placeWatch,
 *                           else its last position) reported to the state, then status 3
 *   0xC8 command (cmd, v)   status 1; command 13 (power off) then switches the watch off
 *   0xCE message (query..)  status 1 with the query type, then status 3 with the query type and
 *                           the watch's reply (UTF-16LE): 0x80 and 0x81 the balance and data texts
 *                           TrackerState holds for it, 0x82 the custom text received
 *   0xC7 voice (AMR)        kept as a chat of the watch, status 1
 * A locate, command or message for a watch switched off is answered with status 5 (offline) and
 * its body. A packet for a watch it does not know, or a voice for one switched off, gets no
 * answer. sendVoice is a voice from a watch to the logged-in accounts it is bound to.
 */
package com.tornenex.tracker.stubserver;

import com.tornenex.tracker.stubserver.TrackerState.Account;
import com.tornenex.tracker.stubserver.TrackerState.ApiError;
import com.tornenex.tracker.stubserver.TrackerState.Position;
import com.tornenex.tracker.stubserver.TrackerState.VoiceChat;
import com.tornenex.tracker.stubserver.TrackerState.Watch;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each accepted connection runs on its own daemon thread, and a session joins the shared list only
 * after a good login, so sendVoice reaches logged-in connections alone. The per-session lock on
 * send keeps a voice pushed from another thread from interleaving with an answer. Every read of
 * TrackerState is guarded by the state object's lock, and stop closes the listener and every
 * listed socket, which ends the accept and session loops through their IOException.
 */
public class WatchChannel {
	static final int LOGIN = 0xC0, LOCATE = 0xC5, VOICE = 0xC7, COMMAND = 0xC8, MESSAGE = 0xCE;
	static final int RECEIVED = 1, FINISHED = 3, OFFLINE = 5;
	private static final int HEADER = 17;

	private final TrackerState state;
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private ServerSocket server;

	public WatchChannel(TrackerState state) {
		this.state = state;
	}

	/** Listens on 127.0.0.1 and a free port; returns the port. */
	public synchronized int start() throws IOException {
		if (server == null) {
			final ServerSocket s = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			server = s;
			Thread accept = new Thread(() -> {
				try {
					while (true) {
						Socket socket = s.accept();
						Thread t = new Thread(() -> serve(new Session(socket)), "WatchChannel session");
						t.setDaemon(true);
						t.start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}, "WatchChannel");
			accept.setDaemon(true);
			accept.start();
		}
		return server.getLocalPort();
	}

	public synchronized void stop() {
		if (server != null) {
			close(server);
			server = null;
			for (Session session : sessions) {
				close(session.socket);
			}
			sessions.clear();
		}
	}

	/** A voice the watch sends: kept as its chat and passed to each logged-in account bound to it. */
	public void sendVoice(String imei, byte[] amr) throws ApiError, IOException {
		synchronized (state) {
			state.watch(imei).chats.add(new VoiceChat(null, System.currentTimeMillis(), amr));
		}
		for (Session session : sessions) {
			boolean bound;
			synchronized (state) {
				Account a = state.accounts.get(session.phone);
				bound = a != null && a.slotOf(imei) > 0;
			}
			if (bound) {
				session.send(VOICE, 0, imei, 0, amr);
			}
		}
	}

	// ---------------------------------------------------------------- a connection

	private static class Session {
		final Socket socket;
		volatile String phone;

		Session(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(int type, int tag, String imei, int status, byte[] body) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int length = HEADER + body.length + 2;
			long time = System.currentTimeMillis() / 1000;
			out.write(type);
			out.write(tag);
			out.write(length);
			out.write(length >> 8);
			out.write(bcd(imei));
			for (int i = 0; i < 4; i++) {
				out.write((int) (time >> (8 * i)));
			}
			out.write(status);
			out.write(body);
			int crc = crc16(out.toByteArray(), out.size());
			out.write(crc);
			out.write(crc >> 8);
			socket.getOutputStream().write(out.toByteArray());
			socket.getOutputStream().flush();
		}
	}

	private void serve(Session session) {
		try {
			DataInputStream in = new DataInputStream(session.socket.getInputStream());
			while (true) {
				byte[] p = new byte[4];
				in.readFully(p);
				int length = (p[2] & 0xFF) | (p[3] & 0xFF) << 8;
				if (length < HEADER + 2) {
					return;
				}
				p = Arrays.copyOf(p, length);
				in.readFully(p, 4, length - 4);
				if (crc16(p, length) != 0) {
					continue;
				}
				if (!handle(session, p[0] & 0xFF, p[1] & 0xFF, imei(p), Arrays.copyOfRange(p, HEADER, length - 2))) {
					return;
				}
			}
		} catch (IOException | ApiError e) {
			// connection ended
		} finally {
			sessions.remove(session);
			close(session.socket);
		}
	}

	/** Answers one packet; false ends the connection. */
	private boolean handle(Session session, int type, int tag, String imei, byte[] body) throws IOException, ApiError {
		if (session.phone == null) {
			if (type != LOGIN) {
				return false;
			}
			String[] login = new String(body, StandardCharsets.US_ASCII).split(",", 2);
			synchronized (state) {
				Account a = state.accounts.get(login[0]);
				if (a == null || login.length < 2 || !login[1].equalsIgnoreCase(a.password)) {
					return false;
				}
			}
			session.phone = login[0];
			sessions.add(session);
			return true;
		}
		Watch w;
		synchronized (state) {
			w = state.watches.get(imei);
		}
		if (w != null && w.off && type != VOICE) {
			session.send(type, tag, imei, OFFLINE, body);
		}
		if (w == null || w.off) {
			return true;
		}
		switch (type) {
			case LOCATE: {
				session.send(LOCATE, tag, imei, RECEIVED, new byte[0]);
				synchronized (state) {
					double[] at = w.place != null ? w.place
							: w.last == null ? null : new double[] {w.last.optInt("LA") / 1e6, w.last.optInt("LN") / 1e6};
					if (at != null) {
						int mode = body.length > 0 ? body[0] & 0xFF : 0;
						Position fix = new Position(System.currentTimeMillis(), at[0], at[1]);
						fix.method = mode == 0x33 ? 1 : mode == 0x22 ? 2 : 3;
						fix.accuracy = mode == 0x33 ? 10 : mode == 0x22 ? 50 : 500;
						state.reportPosition(imei, fix);
					}
				}
				session.send(LOCATE, tag, imei, FINISHED, new byte[0]);
				break;
			}
			case COMMAND:
				session.send(COMMAND, tag, imei, RECEIVED, new byte[0]);
				if (body.length > 0 && body[0] == 13) {
					state.switchOff(imei);
				}
				break;
			case MESSAGE: {
				if (body.length == 0) {
					break;
				}
				int query = body[0] & 0xFF;
				session.send(MESSAGE, tag, imei, RECEIVED, new byte[] {body[0]});
				String reply;
				if (query == 0x80 || query == 0x81) {
					synchronized (state) {
						reply = query == 0x80 ? w.balance : w.data;
					}
				} else {
					int start = Math.min(33, body.length);
					reply = "Received: " + new String(body, start, body.length - start, StandardCharsets.UTF_16LE);
				}
				byte[] text = reply.getBytes(StandardCharsets.UTF_16LE);
				byte[] answer = new byte[text.length + 1];
				answer[0] = body[0];
				System.arraycopy(text, 0, answer, 1, text.length);
				session.send(MESSAGE, tag, imei, FINISHED, answer);
				break;
			}
			case VOICE:
				synchronized (state) {
					w.chats.add(new VoiceChat(session.phone, System.currentTimeMillis(), body));
				}
				session.send(VOICE, tag, imei, RECEIVED, new byte[0]);
				break;
			default:
				break;
		}
		return true;
	}

	// ---------------------------------------------------------------- encoding

	private static String imei(byte[] p) {
		StringBuilder digits = new StringBuilder();
		for (int i = 4; i < 12; i++) {
			for (int nibble : new int[] {(p[i] >> 4) & 0x0F, p[i] & 0x0F}) {
				if (nibble > 9) {
					return digits.toString();
				}
				digits.append((char) ('0' + nibble));
			}
		}
		return digits.toString();
	}

	private static byte[] bcd(String digits) {
		byte[] b = new byte[8];
		Arrays.fill(b, (byte) 0xFF);
		for (int i = 0; i < digits.length() && i < 16; i++) {
			int d = digits.charAt(i) - '0';
			b[i / 2] = (byte) (i % 2 == 0 ? (d << 4) | 0x0F : (b[i / 2] & 0xF0) | d);
		}
		return b;
	}

	/** CRC-16/MODBUS; over a packet with its own CRC it is 0. */
	static int crc16(byte[] b, int length) {
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			crc ^= b[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return crc;
	}

	private static void close(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
