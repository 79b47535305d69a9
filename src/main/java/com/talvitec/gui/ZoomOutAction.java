/*
 * Calls zoomOut on the current view when triggered.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class ZoomOutAction extends AbstractAction
{
	public final SystemInspector inspector;

	public ZoomOutAction(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// The view is fetched anew on each call, and views without canZoom are skipped.
		if (SystemInspector.getView(inspector).canZoom)
			SystemInspector.getView(inspector).zoomOut();
	}
}
