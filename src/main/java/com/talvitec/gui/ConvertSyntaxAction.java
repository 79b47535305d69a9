/*
 * Menu action that asks the user to accept a warning, then runs a ConvertSyntaxVisitor over the
 * inspector's document and refreshes the inspector.
 */
package com.talvitec.gui;

import com.talvitec.model.ConvertSyntaxVisitor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class ConvertSyntaxAction extends AbstractAction
{
	public final SystemInspector inspector;

	public ConvertSyntaxAction(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		try
		{
			if (Main.choiceError.accepts(Main.getTalvitecString("convertAction.Warning")))
			{
				SystemInspector.getDocument(inspector).accept(new ConvertSyntaxVisitor());
				// Refresh comes after the visit so the inspector shows the converted document.
				SystemInspector.refresh(inspector);
			}
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
	}
}
