package com.talvitec.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public final class WindowCloser extends WindowAdapter
{
	public final SystemInspector inspector;

	public WindowCloser(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	@Override
	public final void windowClosing(WindowEvent e)
	{
		// The close button goes through the same closeWindow as ExitAction.
		SystemInspector.closeWindow(inspector);
	}
}
