/*
 * Starts the viewer: it builds the window on the Swing event thread, then blocks the main thread
 * in listen on port 4459 or the first argument. Any startup failure exits with status 1.
 */
package de.obvetec.jlogviewer;

import javax.swing.SwingUtilities;

public class JLogViewer {
	public static void main(String[] args) throws Exception {
	    try {
	        int port = 4459;
	        if(args.length > 0) {
	            port = Integer.parseInt(args[0]);
	        }
            final Data data = new Data(port);
            
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    new MainWindow(data).setVisible(true);
                }
            });
    		
            data.listen();
	    } catch(Exception e) {
	        e.printStackTrace();
	        System.exit(1);
	    }
	}
}
