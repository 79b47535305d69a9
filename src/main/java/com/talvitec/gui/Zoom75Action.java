/*
 * Sets the current view's zoom to 0.75 when triggered.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class Zoom75Action extends AbstractAction
{
	public final SystemInspector inspector;

	public Zoom75Action(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// The view is fetched each time, so it follows the selected tab, and views without canZoom
		// are skipped.
		if (SystemInspector.getView(inspector).canZoom)
			SystemInspector.getView(inspector).setZoom(0.75D);
	}
}
