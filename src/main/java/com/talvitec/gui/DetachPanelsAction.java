package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class DetachPanelsAction extends AbstractAction
{
	public final SystemInspector inspector;

	public DetachPanelsAction(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Same as AttachPanelsAction, but passes false as the first panel flag.
		SystemInspector.setPanels(inspector, false, true);
	}
}
