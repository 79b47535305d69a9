package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class SystemInspector$2 extends AbstractAction
{
	public final SystemInspector inspector;

	public SystemInspector$2(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Passes true for both panel flags; $3 differs only in the first.
		SystemInspector.setPanels(inspector, true, true);
	}
}
