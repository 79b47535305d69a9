package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class AttachPanelsAction extends AbstractAction
{
	public final SystemInspector inspector;

	public AttachPanelsAction(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Passes true for both panel flags; DetachPanelsAction differs only in the first.
		SystemInspector.setPanels(inspector, true, true);
	}
}
