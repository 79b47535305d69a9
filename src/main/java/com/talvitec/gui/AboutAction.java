/*
 * Swing action that shows the about information of the SystemInspector it was created with.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class AboutAction extends AbstractAction
{
	public final SystemInspector inspector;

	public AboutAction(SystemInspector inspector)
	{
		// Kept so actionPerformed can pass it to showAbout.
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Shows the about information for this inspector window.
		SystemInspector.showAbout(inspector);
	}
}
