/*
 * Undoes the document's last change when triggered. A CannotUndoException is caught and dropped,
 * so a refused undo does nothing.
 */
package com.talvitec.gui;

import com.talvitec.model.core2.CannotUndoException;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class UndoAction extends AbstractAction
{
	public final SystemInspector inspector;

	public UndoAction(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		try
		{
			SystemInspector.getDocument(inspector).undo();
		}
		catch(CannotUndoException ex) { }
	}
}
