package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class SystemInspector$27 extends AbstractAction
{
	public final SystemInspector inspector;

	public SystemInspector$27(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Same close path as the window close button in $31.
		SystemInspector.closeWindow(inspector);
	}
}
