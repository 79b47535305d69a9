package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class SystemInspector$6 extends AbstractAction
{
	public final SystemInspector inspector;

	public SystemInspector$6(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Shows the about information for this inspector window.
		SystemInspector.showAbout(inspector);
	}
}
