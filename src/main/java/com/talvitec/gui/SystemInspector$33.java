package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class SystemInspector$33 extends AbstractAction
{
	public final SystemInspector inspector;

	public SystemInspector$33(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// This factor is likewise skipped when the current view cannot zoom.
		if (SystemInspector.getGraphView(inspector).canZoom)
			SystemInspector.getGraphView(inspector).setZoom(0.75D);
	}
}
