/*
 * Sets the current view's zoom to 1.5 when triggered.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class Zoom150Action extends AbstractAction
{
	public final SystemInspector inspector;

	public Zoom150Action(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Views whose canZoom is false are left unchanged, and the view is looked up anew each
		// time.
		if (SystemInspector.getView(inspector).canZoom)
			SystemInspector.getView(inspector).setZoom(1.5D);
	}
}
