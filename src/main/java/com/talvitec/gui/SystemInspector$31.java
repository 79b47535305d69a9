package com.talvitec.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public final class SystemInspector$31 extends WindowAdapter
{
	public final SystemInspector inspector;

	public SystemInspector$31(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	@Override
	public final void windowClosing(WindowEvent e)
	{
		// The close button goes through the same closeWindow as the action in $27.
		SystemInspector.closeWindow(inspector);
	}
}
