/*
 * Sets the current view's zoom to 1.0 when triggered.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class Zoom100Action extends AbstractAction
{
	public final SystemInspector inspector;

	public Zoom100Action(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// The view is fetched on each call, so it follows tab changes, and views without canZoom
		// are skipped.
		if (SystemInspector.getView(inspector).canZoom)
			SystemInspector.getView(inspector).setZoom(1D);
	}
}
