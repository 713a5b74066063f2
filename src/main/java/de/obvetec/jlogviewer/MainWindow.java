/*
 * Swing window showing the records held by Data: a filter panel on top, a table using Data as its
 * model, and an HTML detail pane for the selected row. The buttons, level box, both text fields
 * and the RE toggle each get a MethodCallActionListener built with this window and the name of one
 * of its public methods, which forward to Data. Selecting a row renders that record through
 * showRow. Settings are loaded from the package's user preferences at startup and saved on close,
 * just before the process exits.
 */
package de.obvetec.jlogviewer;

import de.obvetec.jlogviewer.XMLHandler.Node;
import de.obvetec.util.MethodCallActionListener;
import de.obvetec.util.PreferenceSaver;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MainWindow extends JFrame {

	private Data data;
	private JComboBox levelBox;
	private JTextField loggerText;
	private JTextField messageText;
	private JEditorPane area;
	private JToggleButton regexButton;
	
	public MainWindow(Data data) throws HeadlessException {
		super("JLogViewer");
		this.data = data;

		try {
			initgui();
		} catch (Exception e) {
			throw new Error(e);
		}
	}

	
	private void initgui() throws Exception {
		this.setName("mainWindow");
		Container main = this.getContentPane();

		JPanel top = new JPanel(new GridBagLayout());
		
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		final JToggleButton pauseButton = new JToggleButton("Pause");
		// Each string given to these listeners equals the name of a public method of this class,
		// so the two must stay in step when one is renamed.
		pauseButton.addActionListener(new MethodCallActionListener(this, "togglePause"));
		toolBar.add(pauseButton);
		JButton clearButton = new JButton("Clear");
		clearButton.addActionListener(new MethodCallActionListener(this, "clear"));
		toolBar.add(clearButton);
		JButton resetFilterButton = new JButton("Reset filter");
		resetFilterButton.addActionListener(new MethodCallActionListener(this, "resetFilter"));
		toolBar.add(resetFilterButton);
		
		top.add(toolBar, new GridBagConstraints(0, 0, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		top.add(new JLabel("Level:") , new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		top.add(new JLabel("Logger:") , new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		top.add(new JLabel("Message:"), new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));		
		
		
		// One listener is shared by the level box, both text fields and the RE toggle, all naming
		// doFilter. A JTextField fires its action on Enter, not on each keystroke, so typing alone
		// does not re-filter.
		MethodCallActionListener filterListener = new MethodCallActionListener(
				this, "doFilter");
		
		levelBox = new JComboBox(Data.LEVELS);
		// Starts at FINEST, matching Data's starting filter level, so the box and the model agree
		// before any filter is applied.
		levelBox.setSelectedIndex(Data.LEVELS.length-1);
		levelBox.addActionListener(filterListener);
		top.add(levelBox, new GridBagConstraints(1, 1, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		loggerText = new JTextField();
		loggerText.setEditable(true);
		loggerText.addActionListener(filterListener);
		top.add(loggerText, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
		JButton button = new JButton("...");
		button.setBorder(BorderFactory.createEtchedBorder());
		button.addActionListener(new MethodCallActionListener(this, "chooseLogger"));
		top.add(button, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));

		messageText = new JTextField();
		messageText.addActionListener(filterListener);
		top.add(messageText, new GridBagConstraints(1, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
		regexButton = new JToggleButton("RE");
		regexButton.setBorder(BorderFactory.createEtchedBorder());
		regexButton.addActionListener(filterListener);
		top.add(regexButton, new GridBagConstraints(2, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));

		top.setBorder(BorderFactory.createEtchedBorder());
		main.add(top, BorderLayout.NORTH);
		
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		split.setName("split");
		split.setDividerLocation(0.8);
		// Resize weight 0.8 gives the table 80% of any extra height when the window grows.
		split.setResizeWeight(0.8);
		
		final JTable table = new JTable();
		JScrollPane tableS = new JScrollPane(table);
		
		table.setModel(data);
		final ListSelectionModel selectionModel = table.getSelectionModel();
		// Single selection lets showRow treat the lowest selected index as the one chosen row.
		selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		selectionModel.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Events fired while a selection is still changing, such as during a drag, are
				// skipped until it settles.
				if(e.getValueIsAdjusting()) return;
				// The index is -1 when nothing is selected, and showRow then empties the detail
				// pane.
				showRow(selectionModel.getMinSelectionIndex());
			}
		});
		
		split.setLeftComponent(tableS);
	
		area = new JTextPane();
		// Not focusable, so the detail pane does not take keyboard focus from the table.
		area.setFocusable(false);
        area.setContentType("text/html");
		split.setRightComponent(new JScrollPane(area));
		
		main.add(split, BorderLayout.CENTER);

		this.setSize(500,500);

		Preferences prefs = Preferences.userNodeForPackage(getClass());
		PreferenceSaver prefSave = new PreferenceSaver(prefs);
		// Called after setSize, so the 500x500 default remains only where loading leaves the size
		// unchanged.
		prefSave.load(this);
		
		// Closing is left to the listener below, which saves and flushes settings before
		// System.exit; a BackingStoreException is printed and the exit still happens.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				Preferences prefs = Preferences.userNodeForPackage(getClass());
				PreferenceSaver prefSave = new PreferenceSaver(prefs);
				try {
					prefSave.save(MainWindow.this);
					prefs.flush();
				} catch (BackingStoreException e) {
					e.printStackTrace();
				}
				System.exit(0);
			}
		});
		
	}

	/**
	 * Builds an HTML definition list for the record at the given view index. Every value goes
	 * through htmlize, so markup inside log text is shown literally.
	 */
	private void showRow(int rowIndex) {
		if(rowIndex == -1) {
			area.setText("");
			return;
		}
		Node n = data.getShownRow(rowIndex);
		StringBuilder sb = new StringBuilder();
		sb.append("<dl>");
		sb.append("<dt>Time:</dt><dd>").append(htmlize(n.getChildContent("date").replace('T',' '))).append("</dd>");
		sb.append("<dt>Level:</dt><dd>").append(htmlize(n.getChildContent("level"))).append("</dd>");
		// Logger, method, message and frame line are wrapped in String.valueOf, so a missing one
		// shows as "null".
		sb.append("<dt>Logger:</dt><dd>").append(htmlize(String.valueOf(n.getChildContent("logger")))).append("</dd>");
		sb.append("<dt>Thread:</dt><dd>").append(htmlize(n.getChildContent("thread"))).append("</dd>");
		sb.append("<dt>Location:</dt><dd>")
			.append(htmlize(n.getChildContent("class"))).append(".").append(htmlize(String.valueOf(n.getChildContent("method"))))
			.append("</dd>");
		sb.append("<dt>Message:</dt><dd>").append(htmlize(String.valueOf(n.getChildContent("message")))).append("</dd>");
		// The exception section holds the message and one line per stack frame, or stays empty
		// when the record has no exception.
		sb.append("<dt>Exception:</dt><dd>").append(formatEx(n.getFirstChild("exception"))).append("</dd>");
		sb.append("</dl>");
		area.setText(sb.toString());
	}

	private String formatEx(Node ex) {
		if(ex == null) return "";
		StringBuilder sb = new StringBuilder();
		sb.append(htmlize(String.valueOf(ex.getChildContent("message"))));
		for (Node n : ex.getChildren("frame")) {
			sb.append("<br/>&nbsp;&nbsp;at ")
				.append(htmlize(n.getChildContent("class")))
				.append("::")
				.append(htmlize(n.getChildContent("method")))
				.append(" (line ")
				.append(htmlize(String.valueOf(n.getChildContent("line"))))
				.append(")");
		}
        
        return sb.toString();
	}

    /**
     * Ampersands are escaped first so the entities added next are not escaped again, and newlines
     * become line breaks. Example: "a<b & c" becomes "a&lt;b &amp; c".
     */
    private static String htmlize(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n","<br/>");
    }
	
	public void togglePause() {
		data.togglePause();
	}

	public void clear() {
		data.clear();
	}

	/**
	 * setText does not fire a text field's action listeners, but selecting on the level box fires
	 * its action, which re-applies the reset filter through doFilter. The RE toggle keeps its
	 * state.
	 */
	public void resetFilter() {
		messageText.setText("");
		loggerText.setText("");
		levelBox.setSelectedIndex(Data.LEVELS.length-1);
	}
	
	/**
	 * Reads the current widget state and hands it to Data, which rebuilds the row list off the
	 * event thread and swaps it in on it.
	 */
	public void doFilter() {
		data.applyFilter((String)levelBox.getSelectedItem(), loggerText.getText(), messageText.getText(), regexButton.isSelected());
	}

	/**
	 * Shows a popup under the logger field listing every logger seen so far. Choosing one fills
	 * the field, closes the popup and filters at once.
	 */
	public void chooseLogger() {
		final Object[] array = data.getAllLoggers().toArray();
		final JPopupMenu popup = new JPopupMenu();
		JList newList = new JList(array);
		popup.add(new JScrollPane(newList));
		popup.setPreferredSize(new Dimension(loggerText.getWidth(),100));

		// The popup is as wide as the logger field and 100 pixels high, placed just below it.
		popup.show(loggerText, 0, loggerText.getHeight());
		newList.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                if(e.getValueIsAdjusting()) return;
                // The first pick changes only one index, so the event's last index is the chosen
                // entry. The array is fixed when the popup opens, so loggers that arrive later are
                // not listed.
                loggerText.setText(array[e.getLastIndex()].toString());
                popup.setVisible(false);
                doFilter();
            }
        });
	}
}
