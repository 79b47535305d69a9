package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class ExitAction extends AbstractAction
{
	public final SystemInspector inspector;

	public ExitAction(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Same close path as the window close button in WindowCloser.
		SystemInspector.closeWindow(inspector);
	}
}
