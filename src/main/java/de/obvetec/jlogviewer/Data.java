/*
 * Keeps every log record received over a socket and offers a filtered, newest-first view of them
 * as a Swing table model. XMLHandler calls addRecord for each record it parses; the record goes
 * into rows and, unless paused, a top insert into filteredRows is queued on the event thread.
 * applyFilter and togglePause rebuild filteredRows from rows via doFilter. The table reads only
 * filteredRows, and its changes and model events all happen on the event thread.
 */
package de.obvetec.jlogviewer;

import de.obvetec.jlogviewer.XMLHandler.Node;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class Data extends AbstractTableModel {

	public final static String[] LEVELS = { "SEVERE", "WARNING", "INFO", "CONFIG",
			"FINE", "FINER", "FINEST" };
	
	private final static String[] COLUMNS = { "Time", "Level", "Logger",
		"Message", "Exception" };
	
	/**
	 * Cap on shown rows: live inserts trim the view to 10000 entries, while doFilter stops after
	 * collecting 10001.
	 */
	private final static int FILTERSIZE = 10000;
	
	private int port;
	
	/**
	 * Index into LEVELS of the most detailed level shown; the starting value 6 (FINEST) lets every
	 * known level through.
	 */
	private int filterLevel = LEVELS.length-1;
	private String filterLogger = "";
	private String filterMessage = "";
    private boolean filterMessageAsRegex = false;
	
	private List<Node> rows = new Vector<Node>();
	private List<Node> filteredRows = Collections.synchronizedList(new LinkedList<Node>());
	
	private boolean paused;

	public Data(int port) {
		this.port = port;
	}

    /**
     * Serves one connection at a time, parsing it to its end on the calling thread, so this never
     * returns normally. The one validating parser is reused, and a failure on a connection is
     * printed before the next accept.
     */
    public void listen() throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory fac = SAXParserFactory.newInstance();
        fac.setValidating(true);
        fac.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        SAXParser parser = fac.newSAXParser();
        
        final ServerSocket socket = new ServerSocket(port);
        while(true) {
            try {
                Socket s = socket.accept();                
                XMLHandler handler = new XMLHandler(this); 
                parser.parse(s.getInputStream(), handler);
            } catch(Exception e) {
                System.err.println("Exception, but continue:");
                e.printStackTrace();
            }
        }
    }

	public void addRecord(final Node node) {
		rows.add(node);
		// Paused records still go into rows, so unpausing shows them through doFilter.
		if(paused) return;
		if(filter(node)){
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Newest first at index 0; once the list exceeds FILTERSIZE, its oldest, last
					// entry is dropped and reported as deleted.
					filteredRows.add(0, node);
					fireTableRowsInserted(0, 0);
					int last = filteredRows.size()-1;
					if(last >= FILTERSIZE) {
						filteredRows.remove(last);
						fireTableRowsDeleted(last, last);
					}
				}
			});
			
		}
	}

	
	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public int getRowCount() {
		return filteredRows.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Node n = filteredRows.get(rowIndex);
		String s;
		switch (columnIndex) {
		case 0:
			s = n.getChildContent("date");
			if(s != null) s = s.replace('T',' ');
			return s;
		case 1:
			return n.getChildContent("level");
		case 2:
			return n.getChildContent("logger");
		case 3:
			return n.getChildContent("message");
		case 4:
			n = n.getFirstChild("exception");
			if(n != null) return n.getChildContent("message");
			return null;
		default:
			throw new Error("Illegal Col: " + columnIndex);
		}
	}

	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	private boolean filter(Node n) {
		// Unknown levels give -1 and pass. Example: with filterLevel 2 (INFO), FINE at 4 is
		// rejected and WARNING at 1 is kept.
		int pos = Arrays.asList(LEVELS).indexOf(n.getChildContent("level"));
		if(pos != -1 && pos > filterLevel) return false;
		// Prefix match, so an empty filter passes all; a missing logger is compared as the text
		// "null".
		if(!String.valueOf(n.getChildContent("logger")).startsWith(filterLogger)) return false;
        final String message = String.valueOf(n.getChildContent("message"));
		if (filterMessageAsRegex)
        {
            try {
                // Regex mode needs a match anywhere in the message, and an invalid pattern rejects
                // every record. Plain mode needs the filter text as a substring.
                return Pattern.compile(filterMessage).matcher(message).find();
            }
            catch (PatternSyntaxException e) {
                e.printStackTrace();
                return false;
            }
        }
        else if (message.indexOf(filterMessage) == -1)
            return false;
		return true;
	}

	public void applyFilter(String level, String logger, String message,
			boolean regex) {
		// A level name not in LEVELS gives -1, which rejects every record with a known level.
		filterLevel  = Arrays.asList(LEVELS).indexOf(level);
		filterLogger = logger;
		filterMessage= message;
		filterMessageAsRegex = regex;
		
		doFilter();
	}

	private void doFilter() {
		final List<Node> newList = new Vector<Node>();
		
		// Walks from newest to oldest, giving the same order that addRecord builds.
		for(int i=rows.size()-1; i >= 0; i--) {
			Node n = rows.get(i);
			if(filter(n)) {
				newList.add(n);
				if (newList.size() > FILTERSIZE) break; 
			}
		}
		// The list is built off the event thread, then swapped in on it instead of changing the
		// list the table reads.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				filteredRows = newList;
				fireTableDataChanged();
			}
		});
		
	}

	public Node getShownRow(int rowIndex) {
		return filteredRows.get(rowIndex);
	}


	public void clear() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				filteredRows = new Vector<Node>();
				rows.clear();
				fireTableDataChanged();				
			}
		});
		
	}

	/**
	 * Sorted, duplicate-free logger names of all received records, with "null" for records that
	 * have none; fills the logger chooser.
	 */
	public SortedSet<String> getAllLoggers() {
		SortedSet<String> result = new TreeSet<String>();
		for (Node n : rows) {
		    result.add(String.valueOf(n.getChildContent("logger")));
		}
		return result;
	}

	public void togglePause() {
		paused = !paused;
		if(!paused) doFilter();
	}
}
