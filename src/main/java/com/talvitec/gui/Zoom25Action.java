/*
 * Sets the current view's zoom to 0.25 when triggered.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class Zoom25Action extends AbstractAction
{
	public final SystemInspector inspector;

	public Zoom25Action(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Skipped for views whose canZoom is false, and the view is fetched anew on each call.
		if (SystemInspector.getView(inspector).canZoom)
			SystemInspector.getView(inspector).setZoom(0.25D);
	}
}
