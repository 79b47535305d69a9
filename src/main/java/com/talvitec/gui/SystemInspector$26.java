package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class SystemInspector$26 extends AbstractAction
{
	public final SystemInspector inspector;

	public SystemInspector$26(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Moves the editor selection back; $25 moves it forward.
		SystemInspector.getEditor(inspector).selectPrevious();
	}
}
