package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class SystemInspector$32 extends AbstractAction
{
	public final SystemInspector inspector;

	public SystemInspector$32(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// A factor below 1 is applied only when the current view can zoom.
		if (SystemInspector.getGraphView(inspector).canZoom)
			SystemInspector.getGraphView(inspector).setZoom(0.63D);
	}
}
