package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class SystemInspector$40 extends AbstractAction
{
	public final SystemInspector inspector;

	public SystemInspector$40(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		SystemInspector.refresh(inspector);
	}
}
