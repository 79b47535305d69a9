/*
 * Calls zoomToFit on the current view when triggered.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class ZoomToFitAction extends AbstractAction
{
	public final SystemInspector inspector;

	public ZoomToFitAction(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Guarded by canZoomToFit, not canZoom, which is the same flag TabChangeListener uses to
		// enable this action.
		if (SystemInspector.getView(inspector).canZoomToFit)
			SystemInspector.getView(inspector).zoomToFit();
	}
}
