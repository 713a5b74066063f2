/*
 * Saves and restores layout by walking a component tree depth-first from the given root. A named
 * Window's bounds are stored under "<name>.x", ".y", ".width" and ".height", and a named
 * JSplitPane's divider under "<name>.divider", all in the Preferences node given to the
 * constructor. load reads the same keys. Any key that is absent falls back to the component's
 * current value, so components never saved keep their layout. Unnamed components are skipped but
 * their children are still visited.
 */
package de.obvetec.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.prefs.Preferences;

import javax.swing.JSplitPane;

/**
 * Saves and restores the bounds of named windows and the divider of named
 * split panes, found by walking the component tree.
 */
public class PreferenceSaver
{
	private final Preferences prefs;

	public PreferenceSaver(Preferences prefs) {
		this.prefs = prefs;
	}

	public void save(Component c) {
		String name = c.getName();
		// Two named components sharing a name write the same keys, so on save the one visited last
		// in the walk wins.
		if (name != null && c instanceof Window) {
			Rectangle b = c.getBounds();
			prefs.putInt(name + ".x", b.x);
			prefs.putInt(name + ".y", b.y);
			prefs.putInt(name + ".width", b.width);
			prefs.putInt(name + ".height", b.height);
		}
		if (name != null && c instanceof JSplitPane)
			prefs.putInt(name + ".divider", ((JSplitPane) c).getDividerLocation());
		// A Window is also a Container, so a window's named split panes are reached through this
		// recursion.
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				save(child);
	}

	public void load(Component c) {
		String name = c.getName();
		if (name != null && c instanceof Window) {
			// The current bounds serve as defaults for each coordinate, so a missing key leaves
			// that coordinate unchanged.
			Rectangle b = c.getBounds();
			c.setBounds(prefs.getInt(name + ".x", b.x), prefs.getInt(name + ".y", b.y),
					prefs.getInt(name + ".width", b.width), prefs.getInt(name + ".height", b.height));
		}
		if (name != null && c instanceof JSplitPane) {
			JSplitPane split = (JSplitPane) c;
			split.setDividerLocation(prefs.getInt(name + ".divider", split.getDividerLocation()));
		}
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				load(child);
	}
}
