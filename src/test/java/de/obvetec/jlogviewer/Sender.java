/*
 * Test helper that delivers LogRecords to a listening viewer through SocketHandler, which uses
 * XMLFormatter unless told otherwise. It also provides a free port for a test to use.
 */
package de.obvetec.jlogviewer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SocketHandler;

/** Sends records to the viewer the way an application does: through a java.util.logging.SocketHandler. */
class Sender {

	static int freePort() throws IOException {
		// Binding port 0 lets the system pick an unused port, and the socket is closed again so
		// the viewer can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	static SocketHandler connect(int port) throws Exception {
		// Retries while the listener is still starting: up to 101 attempts 50 ms apart, about 5
		// seconds, then the last IOException is rethrown.
		for (int i = 0; ; i++) {
			try {
				return new SocketHandler("localhost", port);
			} catch (IOException e) {
				if (i == 100) throw e;
				Thread.sleep(50);
			}
		}
	}

	/**
	 * Uses one connection per call and closes it, so every record in one call goes out over the
	 * same stream.
	 */
	static void send(int port, LogRecord... records) throws Exception {
		SocketHandler handler = connect(port);
		for (LogRecord r : records) handler.publish(r);
		handler.close();
	}

	static LogRecord record(Level level, String logger, String message) {
		LogRecord r = new LogRecord(level, message);
		r.setLoggerName(logger);
		// A fixed source class and method give every record the location "app.Service.run" that
		// the details view is checked for.
		r.setSourceClassName("app.Service");
		r.setSourceMethodName("run");
		return r;
	}
}
