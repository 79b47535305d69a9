package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class SelectNextAction extends AbstractAction
{
	public final SystemInspector inspector;

	public SelectNextAction(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Moves the editor selection forward; SelectPreviousAction moves it back.
		SystemInspector.getEditor(inspector).selectNext();
	}
}
