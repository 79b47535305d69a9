package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class SystemInspector$3 extends AbstractAction
{
	public final SystemInspector inspector;

	public SystemInspector$3(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Same as $2, but passes false as the first panel flag.
		SystemInspector.setPanels(inspector, false, true);
	}
}
