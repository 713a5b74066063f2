/*
 * Tests MainWindow end to end against a live Data instance that listens on a free port. Before
 * each test a daemon thread runs Data.listen, a window is opened and shown, and four records of
 * different levels and loggers are sent. The test then waits until Data holds all four. Each test
 * changes Swing state only through onEdt, which also drains the event queue, so assertions see
 * settled views. Controls are located by type and tree order through find, or by button text.
 * After each test every window is disposed, including popups and extra MainWindow instances.
 */
package de.obvetec.jlogviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.obvetec.util.PreferenceSaver;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Drives the window's own controls on records that arrived through Data.listen from a SocketHandler. */
public class MainWindowTest {

	private int port;
	private Data data;
	private MainWindow window;
	private JTable table;
	private JTextField loggerText;
	private JTextField messageText;

	@Before
	public void openWindowWithRecords() throws Exception {
		port = Sender.freePort();
		data = new Data(port);
		Thread listener = new Thread(() -> {
			try {
				data.listen();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		listener.setDaemon(true);
		listener.start();
		window = open();
		onEdt(() -> window.setVisible(true));
		table = find(window, JTable.class).get(0);
		// Relies on pre-order tree order: the first text field is the logger filter and the second
		// the message filter.
		loggerText = find(window, JTextField.class).get(0);
		messageText = find(window, JTextField.class).get(1);

		LogRecord severe = Sender.record(Level.SEVERE, "app.db", "connection lost");
		Exception ex = new java.io.IOException("reset");
		// The second frame has no file name and a negative line number, which exercises how the
		// details view prints a native frame.
		ex.setStackTrace(new StackTraceElement[] {
				new StackTraceElement("db.Driver", "read", "Driver.java", 12),
				new StackTraceElement("jdk.internal.Native", "invoke0", null, -2) });
		severe.setThrown(ex);
		Sender.send(port, severe, Sender.record(Level.WARNING, "app.web", "slow request 42"),
				Sender.record(Level.INFO, "app.db.pool", "pool size 7"), Sender.record(Level.FINE, "app.db", "fine detail"));
		// waitFor also drains the event thread each round, so the table has caught up once Data
		// reports four rows.
		waitFor(() -> data.getRowCount() == 4);
	}

	@After
	public void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) w.dispose();
		});
	}

	@Test
	public void selectingARowShowsItsDetails() throws Exception {
		// Rows are newest first, so row 3 is the SEVERE record that was sent first.
		onEdt(() -> table.setRowSelectionInterval(3, 3));
		JTextPane area = find(window, JTextPane.class).get(0);
		String text = area.getDocument().getText(0, area.getDocument().getLength());
		for (String part : new String[] { "Time:", "Level:", "SEVERE", "Logger:", "app.db", "Thread:",
				"Location:", "app.Service.run", "Message:", "connection lost", "java.io.IOException: reset",
				"at db.Driver::read (line 12)", "at jdk.internal.Native::invoke0 (line null)" })
			assertTrue(part + " in " + text, text.contains(part));
	}

	@Test
	public void levelBoxShowsTheChosenLevelAndAbove() throws Exception {
		onEdt(() -> find(window, JComboBox.class).get(0).setSelectedItem("WARNING"));
		// Only levels at or above WARNING remain, still newest first.
		assertEquals(Arrays.asList("WARNING", "SEVERE"), column(1));
	}

	@Test
	public void loggerFieldFiltersByPrefixAndThePopupPicksASeenLogger() throws Exception {
		// XMLFormatter leaves out <logger> for an anonymous logger and <message> for a null message
		Sender.send(port, Sender.record(Level.INFO, null, null), Sender.record(Level.INFO, "app.db", "after"));
		waitFor(() -> data.getRowCount() == 6);
		// Newest first, row 0 is "after" and row 1 is the record with no logger and no message.
		onEdt(() -> table.setRowSelectionInterval(1, 1));
		JTextPane area = find(window, JTextPane.class).get(0);
		assertTrue(area.getDocument().getText(0, area.getDocument().getLength()).contains("null"));
		onEdt(() -> {
			loggerText.setText("app.db");
			loggerText.postActionEvent();
		});
		// Prefix matching keeps "app.db.pool" and drops "app.web" and the anonymous logger. The
		// rows are "after", "fine detail", "pool size 7" and "connection lost".
		assertEquals(Arrays.asList("app.db", "app.db", "app.db.pool", "app.db"), column(2));

		onEdt(() -> button("...").doClick());
		// The popup is a separate window, so it is searched for across all windows rather than
		// inside the main window.
		final JList<?> list = find(Window.getWindows(), JList.class).get(0);
		// Seen loggers are listed sorted, with the anonymous logger shown as "null".
		assertEquals(Arrays.asList("app.db", "app.db.pool", "app.web", "null"), items(list));
		// Picking an entry both fills the logger field and applies it as a filter.
		onEdt(() -> list.setSelectedIndex(2));
		assertEquals("app.web", loggerText.getText());
		assertEquals(Arrays.asList("app.web"), column(2));
	}

	@Test
	public void messageFieldFiltersBySubstringOrRegularExpression() throws Exception {
		filterMessage("request");
		assertEquals(Arrays.asList("slow request 42"), column(3));
		// The "RE" toggle switches the message filter from plain substring matching to regular
		// expressions.
		onEdt(() -> button("RE").doClick());
		filterMessage("size \\d+$");
		assertEquals(Arrays.asList("pool size 7"), column(3));
		// "([" is not a valid pattern, and the expected outcome is an empty table rather than an
		// exception.
		filterMessage("([");
		assertEquals(0, table.getRowCount());
		filterMessage("^conn.*lost");
		assertEquals(Arrays.asList("connection lost"), column(3));
	}

	@Test
	public void pauseKeepsRecordsClearForgetsThemResetShowsAll() throws Exception {
		onEdt(() -> button("Pause").doClick());
		Sender.send(port, Sender.record(Level.INFO, "app.late", "late"));
		// Waits on the logger set rather than the table, because Data takes in the record while
		// the paused view keeps showing only the four earlier rows.
		waitFor(() -> data.getAllLoggers().contains("app.late"));
		assertEquals(4, column(3).size());
		onEdt(() -> button("Pause").doClick());
		// Resuming shows the record that arrived during the pause, at the top.
		assertEquals("late", column(3).get(0));
		assertEquals(5, table.getRowCount());

		onEdt(() -> find(window, JComboBox.class).get(0).setSelectedItem("SEVERE"));
		filterMessage("x");
		// The logger text is set without posting an action, yet Reset must still clear it.
		onEdt(() -> loggerText.setText("app"));
		onEdt(() -> button("Reset filter").doClick());
		assertEquals("", loggerText.getText());
		assertEquals("", messageText.getText());
		assertEquals("FINEST", find(window, JComboBox.class).get(0).getSelectedItem());
		assertEquals(5, column(3).size());

		onEdt(() -> button("Clear").doClick());
		assertEquals(0, table.getRowCount());
		// Clear also forgets the seen loggers, not only the rows.
		assertTrue(data.getAllLoggers().isEmpty());
	}

	@Test
	public void windowLayoutComesBackFromThePreferences() throws Exception {
		Preferences prefs = Preferences.userNodeForPackage(MainWindow.class);
		// Starts from an empty node, so the first window shows the layout it has with nothing
		// saved.
		prefs.clear();
		MainWindow first = open();
		onEdt(() -> first.setVisible(true));
		JSplitPane split = find(first, JSplitPane.class).get(0);
		// With no saved divider, the top pane gets more than half the split's height.
		assertTrue(split.getTopComponent().getHeight() > split.getHeight() / 2);

		MainWindow saved = open(); // not shown, so that no late event of the X server moves it
		onEdt(() -> {
			saved.setBounds(60, 70, 640, 480);
			find(saved, JSplitPane.class).get(0).setDividerLocation(150);
			new PreferenceSaver(prefs).save(saved);
		});
		MainWindow second = open();
		// Bounds come from the preferences already in the constructor, before the window is shown.
		assertEquals(new Rectangle(60, 70, 640, 480), second.getBounds());
		onEdt(() -> second.setVisible(true));
		// The divider is checked only after showing, once the split pane has been laid out.
		assertEquals(150, find(second, JSplitPane.class).get(0).getDividerLocation());
	}

	static <T> List<T> find(Component root, Class<T> type) {
		return find(new Component[] { root }, type);
	}

	/**
	 * Collects matches in pre-order: each root first, then its children recursively. Callers rely
	 * on this order when they pick results by index.
	 */
	static <T> List<T> find(Component[] roots, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : roots) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Container) found.addAll(find(((Container) c).getComponents(), type));
		}
		return found;
	}

	private MainWindow open() throws Exception {
		// One-element array carries the window constructed on the event thread back to the calling
		// thread.
		final MainWindow[] opened = new MainWindow[1];
		onEdt(() -> {
			opened[0] = new MainWindow(data);
		});
		return opened[0];
	}

	private AbstractButton button(String text) {
		// Matches the button's exact text. Any button, including a toggle button, can be returned.
		for (AbstractButton b : find(window, AbstractButton.class))
			if (text.equals(b.getText())) return b;
		throw new AssertionError("no button " + text);
	}

	private void filterMessage(String text) throws Exception {
		onEdt(() -> {
			messageText.setText(text);
			// Fires the field's action listeners as pressing Enter would, which applies the
			// filter.
			messageText.postActionEvent();
		});
	}

	private List<Object> column(int col) throws Exception {
		final List<Object> values = new ArrayList<Object>();
		onEdt(() -> {
			// Reads the visible, filtered and sorted view on the event thread, top row first.
			for (int row = 0; row < table.getRowCount(); row++) values.add(table.getValueAt(row, col));
		});
		return values;
	}

	private static List<Object> items(JList<?> list) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < list.getModel().getSize(); i++) items.add(list.getModel().getElementAt(i));
		return items;
	}

	/** Runs the action on the event thread, then lets what it queued there run too. */
	private static void onEdt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
		SwingUtilities.invokeAndWait(() -> {});
	}

	/**
	 * Polls every 50 ms for up to 200 rounds, about 10 seconds, and drains the event thread before
	 * each check. It fails with an AssertionError on timeout.
	 */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			SwingUtilities.invokeAndWait(() -> {});
			try {
				if (condition.getAsBoolean()) return;
			} catch (RuntimeException e) {
				// records are still arriving on the listener thread
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
