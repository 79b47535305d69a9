/*
 * Saves through the inspector's file chooser, then calls afterSave. Both run only when the
 * document may be left and the verifier panel allows proceeding.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class SaveAction extends AbstractAction
{
	public final SystemInspector inspector;

	public SaveAction(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		if (SystemInspector.canLeaveDocument(inspector) && SystemInspector.getVerifierPanel(inspector).canProceed())
		{
			SystemInspector.getFileChooser(inspector).save();
            inspector.afterSave();
		}
	}
}
