/*
 * Starts the application through JLogViewer.main, feeds it records over real sockets, and reads
 * the result back from its visible table. Both tests cover the command line: one checks a valid
 * port, one a port that is not a number. The first test runs main on a daemon thread so it cannot
 * keep the JVM alive. The second runs main in a child JVM, so its exit status can be read without
 * ending the test's own process.
 */
package de.obvetec.jlogviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.logging.SocketHandler;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class JLogViewerTest {

	@Test
	public void mainListensOnTheGivenPortAndShowsRecordsNewestFirst() throws Exception {
		final int port = Sender.freePort();
		Thread viewer = new Thread(() -> {
			try {
				JLogViewer.main(new String[] { String.valueOf(port) });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		viewer.setDaemon(true);
		viewer.start();

		// This connection uses SimpleFormatter rather than SocketHandler's default XMLFormatter,
		// and the two-row assertion below shows such plain-text input adds no row.
		SocketHandler notXml = Sender.connect(port);
		notXml.setFormatter(new SimpleFormatter());
		notXml.publish(Sender.record(Level.INFO, "plain", "not xml"));
		notXml.close();

		LogRecord failed = Sender.record(Level.SEVERE, "app.db", "query failed");
		failed.setThrown(new IllegalStateException("no connection"));
		// The two records are sent oldest first, so newest-first order puts "query failed" at row
		// 0 and "started" at row 1.
		Sender.send(port, Sender.record(Level.INFO, "app.web", "started"), failed);

		Frame frame = null;
		JTable table = null;
		// Polls every 50 ms for up to 200 rounds, about 10 seconds, until a showing frame titled
		// "JLogViewer" has a table with at least two rows.
		for (int i = 0; i < 200 && (table == null || table.getRowCount() < 2); i++) {
			Thread.sleep(50);
			for (Frame f : Frame.getFrames())
				if ("JLogViewer".equals(f.getTitle()) && f.isShowing()) frame = f;
			if (frame != null) table = MainWindowTest.find(frame, JTable.class).get(0);
		}
		// Waits for events already queued on the event thread, so the table reads below see the
		// final model.
		SwingUtilities.invokeAndWait(() -> {});
		try {
			assertEquals(2, table.getRowCount());
			// The first column must hold a UTC timestamp such as "2024-01-02 03:04:05.678Z", with
			// at least one fraction digit.
			assertTrue((String) table.getValueAt(0, 0), ((String) table.getValueAt(0, 0)).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+Z"));
			assertEquals("SEVERE", table.getValueAt(0, 1));
			assertEquals("app.db", table.getValueAt(0, 2));
			assertEquals("query failed", table.getValueAt(0, 3));
			assertEquals("java.lang.IllegalStateException: no connection", table.getValueAt(0, 4));
			assertEquals("INFO", table.getValueAt(1, 1));
			assertEquals("app.web", table.getValueAt(1, 2));
			assertEquals("started", table.getValueAt(1, 3));
			// A record without a thrown exception leaves the exception column null.
			assertNull(table.getValueAt(1, 4));
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void aPortThatIsNoNumberExitsWithStatus1() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), JLogViewer.class.getName(), "abc").start();
		// Reads all of stderr before waitFor, so the child cannot block on a full pipe.
		String err = new String(p.getErrorStream().readAllBytes());
		assertEquals(1, p.waitFor());
		assertTrue(err, err.contains("NumberFormatException"));
	}
}
