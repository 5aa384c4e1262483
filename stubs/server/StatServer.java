// Stands in for the statistics server that com.mo8.stat.StasticManager talks to (setting stat.server).
// Run: java stubs/server/StatServer.java <port> [reportFile]   (reports go to stdout without a file)

import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Listens on 127.0.0.1. Each message that arrives is written as one line of tab-separated
 * name=value fields; it is answered with its Command, plus a new "User_ID" for Command 1 and a
 * "token" for Command 6. Framing as StasticManager's: a message is a map, short count, then per
 * field an int-length name, a short type (1 int, 2 unsigned int, 3 int-length UTF-8 string), the
 * value; little-endian.
 */
public class StatServer {

	static final AtomicLong nextUserId = new AtomicLong(1000);
	static final Random random = new Random();
	static PrintStream reports;

	public static void main(String[] args) throws IOException {
		reports = args.length > 1 ? new PrintStream(new FileOutputStream(args[1], true), true, "UTF-8") : System.out;
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.err.println("StatServer on 127.0.0.1:" + server.getLocalPort());
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			OutputStream out = socket.getOutputStream();
			while (true) {
				Map<String, Object> request;
				try {
					request = read(in);
				} catch (EOFException e) {
					return;
				}
				StringBuilder line = new StringBuilder();
				for (Map.Entry<String, Object> field : request.entrySet()) {
					line.append(line.length() == 0 ? "" : "\t").append(field.getKey()).append('=').append(field.getValue());
				}
				synchronized (reports) {
					reports.println(line);
				}
				Map<String, Object> answer = new LinkedHashMap<>();
				Object command = request.get("Command");
				answer.put("Command", command);
				if (Integer.valueOf(1).equals(command)) {
					answer.put("User_ID", nextUserId.getAndIncrement());
				} else if (Integer.valueOf(6).equals(command)) {
					answer.put("token", 1 + (long) random.nextInt(Integer.MAX_VALUE));
				}
				out.write(write(answer));
				out.flush();
			}
		} catch (IOException e) {
			System.err.println("StatServer: " + e);
		}
	}

	static Map<String, Object> read(DataInputStream in) throws IOException {
		Map<String, Object> message = new LinkedHashMap<>();
		int count = le(in, 2).getShort();
		for (int i = 0; i < count; i++) {
			String name = string(in);
			short type = le(in, 2).getShort();
			if (type == 1) {
				message.put(name, le(in, 4).getInt());
			} else if (type == 2) {
				message.put(name, le(in, 4).getInt() & 0xffffffffL);
			} else {
				message.put(name, string(in));
			}
		}
		return message;
	}

	static ByteBuffer le(DataInputStream in, int n) throws IOException {
		byte[] bytes = new byte[n];
		in.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	static String string(DataInputStream in) throws IOException {
		byte[] bytes = new byte[le(in, 4).getInt()];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	static byte[] write(Map<String, Object> message) {
		ByteBuffer buffer = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort((short) message.size());
		for (Map.Entry<String, Object> field : message.entrySet()) {
			put(buffer, field.getKey());
			Object value = field.getValue();
			if (value instanceof Integer) {
				buffer.putShort((short) 1).putInt((Integer) value);
			} else if (value instanceof Long) {
				buffer.putShort((short) 2).putInt((int) (long) (Long) value);
			} else {
				buffer.putShort((short) 3);
				put(buffer, String.valueOf(value));
			}
		}
		return Arrays.copyOf(buffer.array(), buffer.position());
	}

	static void put(ByteBuffer buffer, String s) {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		buffer.putInt(bytes.length).put(bytes);
	}
}
