/*
 * Sets the current view's zoom to 0.63 when triggered.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class Zoom63Action extends AbstractAction
{
	public final SystemInspector inspector;

	public Zoom63Action(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Views with canZoom false are skipped, and the view is read anew on each call.
		if (SystemInspector.getView(inspector).canZoom)
			SystemInspector.getView(inspector).setZoom(0.63D);
	}
}
