package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class SystemInspector$37 extends AbstractAction
{
	public final SystemInspector inspector;

	public SystemInspector$37(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// The step size is left to zoomOut, behind the same canZoom guard.
		if (SystemInspector.getGraphView(inspector).canZoom)
			SystemInspector.getGraphView(inspector).zoomOut();
	}
}
