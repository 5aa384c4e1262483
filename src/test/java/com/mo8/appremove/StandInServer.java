/*
 * Launches a program under stubs/server in a child Java process on a port found free, and blocks
 * until that port accepts connections; stop destroys the process.
 */
package com.mo8.appremove;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A stand-in server of stubs/server, run as a child process on a free port as stubs/start.sh runs it. */
public class StandInServer {
	public final int port;
	private final Process process;

	/** Runs `java stubs/server/<program> <port> <args...>` and waits until it listens. */
	public StandInServer(String program, String... args) throws Exception {
		// The probe socket is closed before the child starts, which frees the port for the child
		// to bind.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"stubs/server/" + program, String.valueOf(port)));
		command.addAll(Arrays.asList(args));
		process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Retries a connection every 100 ms and fails after 60 seconds; meanwhile the child's
		// standard output is discarded and its errors go to this process's stderr.
		for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				assertTrue(program + " didn't start", System.currentTimeMillis() < end);
			}
		}
	}

	public void stop() {
		process.destroy();
	}
}
