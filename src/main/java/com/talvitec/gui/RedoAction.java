/*
 * Redoes the document's next change when triggered. A CannotRedoException is caught and dropped,
 * so a refused redo does nothing.
 */
package com.talvitec.gui;

import com.talvitec.model.core2.CannotRedoException;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class RedoAction extends AbstractAction
{
	public final SystemInspector inspector;

	public RedoAction(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		try
		{
			SystemInspector.getDocument(inspector).redo();
		}
		catch(CannotRedoException ex) { }
	}
}
