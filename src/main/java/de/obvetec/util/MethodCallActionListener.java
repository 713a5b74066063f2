/*
 * Calls one public no-argument method of an object by name on each action event, looking the
 * method up once at construction.
 */
package de.obvetec.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;

public class MethodCallActionListener implements ActionListener
{
	private Object receiver;
	private Method method;
	
	public MethodCallActionListener(Object receiver, String methodName) throws SecurityException, NoSuchMethodException {
		this.receiver = receiver;
		method = receiver.getClass().getMethod(methodName);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			method.invoke(receiver);
		} catch (Exception ex)
		{
			// Exceptions thrown by the called method arrive wrapped and are only printed, not
			// rethrown.
			ex.printStackTrace();
		}
	}
}
