/*
 * Sets the current view's zoom to 0.5 when triggered.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class Zoom50Action extends AbstractAction
{
	public final SystemInspector inspector;

	public Zoom50Action(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// The view is looked up each time, following tab changes, and views without canZoom are
		// left alone.
		if (SystemInspector.getView(inspector).canZoom)
			SystemInspector.getView(inspector).setZoom(0.5D);
	}
}
