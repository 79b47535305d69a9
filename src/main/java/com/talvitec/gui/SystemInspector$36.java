package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class SystemInspector$36 extends AbstractAction
{
	public final SystemInspector inspector;

	public SystemInspector$36(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// The step size is left to zoomIn, behind the same canZoom guard.
		if (SystemInspector.getGraphView(inspector).canZoom)
			SystemInspector.getGraphView(inspector).zoomIn();
	}
}
