package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class SystemInspector$25 extends AbstractAction
{
	public final SystemInspector inspector;

	public SystemInspector$25(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Moves the editor selection forward; $26 moves it back.
		SystemInspector.getEditor(inspector).selectNext();
	}
}
