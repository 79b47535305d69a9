package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class SystemInspector$22 extends AbstractAction
{
	public final SystemInspector inspector;

	public SystemInspector$22(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Like the other fixed factors, this is ignored in views that cannot zoom.
		if (SystemInspector.getGraphView(inspector).canZoom)
			SystemInspector.getGraphView(inspector).setZoom(1D);
	}
}
