/*
 * Sets the current view's zoom to 2.0 when triggered.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class Zoom200Action extends AbstractAction
{
	public final SystemInspector inspector;

	public Zoom200Action(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// The view is read on each call, so it follows the selected tab, and views without canZoom
		// are skipped.
		if (SystemInspector.getView(inspector).canZoom)
			SystemInspector.getView(inspector).setZoom(2D);
	}
}
