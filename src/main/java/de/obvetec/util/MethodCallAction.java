/*
 * Turns a public no-argument method of an object into a Swing action that calls the method
 * reflectively when fired. Bundle keys built from the method name, such as save.text, can
 * optionally set the label, tooltip and icon.
 */
package de.obvetec.util;

import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public class MethodCallAction extends AbstractAction
{
	private final Object receiver;
	private final Method method;
	
	public MethodCallAction(Object receiver, String methodName) throws NoSuchMethodException {
		this.receiver = receiver;
		// Only public methods with no parameters are found, inherited ones included; otherwise
		// construction fails with NoSuchMethodException.
		method = receiver.getClass().getMethod(methodName);
	}
	
	public MethodCallAction(Object receiver, String methodName, ResourceBundle bundle) throws NoSuchMethodException {
		this(receiver, methodName);
		if (bundle.containsKey(methodName + ".text"))
			putValue(NAME, bundle.getString(methodName + ".text"));
		
		if (bundle.containsKey(methodName + ".shortDesc"))
			putValue(SHORT_DESCRIPTION, bundle.getString(methodName + ".shortDesc"));
		
		if (bundle.containsKey(methodName + ".icon")) {
			String iconPath = bundle.getString(methodName + ".icon");
			// The path resolves against this class's package unless it starts with a slash; a
			// missing icon is skipped.
			URL iconUrl = getClass().getResource(iconPath);
			if (iconUrl != null)
				putValue(SMALL_ICON, new ImageIcon(iconUrl));
		}
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		try {
			method.invoke(receiver);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
