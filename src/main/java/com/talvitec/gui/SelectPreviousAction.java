package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class SelectPreviousAction extends AbstractAction
{
	public final SystemInspector inspector;

	public SelectPreviousAction(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Moves the editor selection back; SelectNextAction moves it forward.
		SystemInspector.getEditor(inspector).selectPrevious();
	}
}
