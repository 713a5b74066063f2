/*
 * Checks MethodCallAction against two targets. For a plain object, the name and tooltip come from
 * the "<method>.text" and "<method>.shortDesc" bundle keys, and clicking calls the named method on
 * the target. For a JToggleButton, the named method is inherited rather than declared, and the
 * action still works when called with a null event.
 */
package de.obvetec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToggleButton;

import org.junit.Test;

public class MethodCallActionTest {

	private int refreshed;

	public void refresh() {
		refreshed++;
	}

	@Test
	public void takesItsTextsFromTheBundleAndCallsTheMethod() throws Exception {
		ResourceBundle bundle = new ListResourceBundle() {
			protected Object[][] getContents() {
				return new Object[][] { { "refresh.text", "Refresh" }, { "refresh.shortDesc", "Reload the view" } };
			}
		};
		Action action = new MethodCallAction(this, "refresh", bundle);
		assertEquals("Refresh", action.getValue(Action.NAME));
		assertEquals("Reload the view", action.getValue(Action.SHORT_DESCRIPTION));
		new JButton(action).doClick();
		assertEquals(1, refreshed);

		JToggleButton toggle = new JToggleButton(); // doClick is inherited from AbstractButton
		// Toggle selection after the call shows that the inherited method really ran.
		new MethodCallAction(toggle, "doClick", bundle).actionPerformed(null);
		assertTrue(toggle.isSelected());
	}
}
