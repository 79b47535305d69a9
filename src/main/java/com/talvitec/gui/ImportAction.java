/*
 * Menu action that asks for a file with the import chooser, loads it through the inspector's
 * loader and makes it the inspector's document.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;

public final class ImportAction extends AbstractAction
{
	public final SystemInspector inspector;

	public ImportAction(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		try
		{
			// Nothing happens when the dialog is not approved; an IOException from loading is
			// shown through Main.infoError.
			if (SystemInspector.getImportChooser(inspector).showOpenDialog(SystemInspector.getResources().getString("si_importFrom")))
			{
				// The chosen path is prefixed with "file:" to make the URL the loader takes.
				URL url = new URL("file:" + SystemInspector.getImportChooser(inspector).getPath());
				inspector.setDocument(inspector.getLoader().load(url));
			}
		}
		catch(IOException ex)
		{
			Main.infoError.accepts(ex.getMessage());
		}
	}
}
