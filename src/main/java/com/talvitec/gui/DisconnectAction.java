/*
 * Menu action that closes the engine connection and then resets the inspector's engine state.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class DisconnectAction extends AbstractAction
{
	public final SystemInspector inspector;

	public DisconnectAction(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		SystemInspector.getEngine(inspector).disconnect();
		// Reset comes after disconnect, so it runs once the connection is gone.
		SystemInspector.resetEngine(inspector);
	}
}
