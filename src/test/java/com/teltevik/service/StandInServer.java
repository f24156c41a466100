/*
 * Runs a separate JVM that executes the server's source file on a free loopback port, over a
 * temporary copy of its data folder. The constructor picks the port, copies the data and rewrites
 * the port inside the copied configuration.json. start launches the process, appends its output to
 * a temporary log and polls until the port accepts connections. stop destroys the process and
 * waits for it.
 */
package com.teltevik.service;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The stand-in backend (stubs/server) as its own process on a free port of 127.0.0.1, over a copy
 * of its data folder whose config points at that port.
 */
final class StandInServer {
	/**
	 * The copied data folder; tests read it to compare with what the app stored.
	 */
	final File data;
	final int port;
	private final File out;
	private Process process;

	StandInServer() throws IOException {
		// Binding port 0 lets the OS pick a free port; the socket closes right away so the child
		// process can bind that port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		Path source = new File("stubs/server/data").toPath();
		Path copy = Files.createTempDirectory("teltevik-standin");
		// Files.walk yields the root first, and it is skipped because the copy root already
		// exists; parents come before children, so directories are created before their files.
		for (Path file : (Iterable<Path>) Files.walk(source)::iterator) {
			if (!file.equals(source)) {
				Files.copy(file, copy.resolve(source.relativize(file).toString()));
			}
		}
		data = copy.toFile();
		Path config = copy.resolve("configuration.json");
		// Points the address inside the copied config at the chosen port, so URLs the app reads
		// from that config reach this process.
		Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8).replace("127.0.0.1:8765", "127.0.0.1:" + port).getBytes(StandardCharsets.UTF_8));
		out = File.createTempFile("teltevik-standin", ".log");
	}

	String url() {
		return "http://127.0.0.1:" + port + "/";
	}

	/** What the server printed: a line "GET /keywords -> 304" per request. */
	String log() throws IOException {
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	void start() throws Exception {
		// Uses the running JVM's java binary to launch a single source file; stderr is merged into
		// stdout and appended to the log that log() reads.
		process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/server/TeltevikStandInServer.java",
				String.valueOf(port), data.getPath()).redirectErrorStream(true).redirectOutput(Redirect.appendTo(out)).start();
		// Retries every 100 ms, about 30 s in all over 300 tries, and fails at once if the process
		// has died, putting its output in the error.
		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return;
			} catch (IOException notYet) {
				if (tries > 300 || !process.isAlive()) {
					throw new IOException("The stand-in server did not start: " + log(), notYet);
				}
				Thread.sleep(100);
			}
		}
	}

	void stop() throws InterruptedException {
		// Waiting for exit ensures the process is gone before the caller goes on.
		process.destroy();
		process.waitFor();
	}
}
