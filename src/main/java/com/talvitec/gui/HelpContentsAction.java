/*
 * Menu action that shows the inspector's help at its "top" entry.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class HelpContentsAction extends AbstractAction
{
	public final SystemInspector inspector;

	public HelpContentsAction(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// The entry is set before the help is displayed, so the help opens at that entry.
		SystemInspector.getHelpBroker(inspector).setCurrentID("top");
		SystemInspector.getHelpBroker(inspector).setDisplayed(true);
	}
}
