/*
 * Menu action, bound to F5, that reshows the current document in every tab through
 * SystemInspector.refresh.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class RefreshAction extends AbstractAction
{
	public final SystemInspector inspector;

	public RefreshAction(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		SystemInspector.refresh(inspector);
	}
}
