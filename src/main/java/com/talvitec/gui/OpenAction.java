/*
 * Opens a system file the user picks, but only if the current document may be left and the
 * verifier panel lets work proceed. The chosen path becomes a file URL passed to openUrl. A failed
 * read shows its message through Main.infoError, while a malformed URL is rethrown unchecked.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;

public final class OpenAction extends AbstractAction
{
	public final SystemInspector inspector;

	public OpenAction(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		try
		{
			if (SystemInspector.canLeaveDocument(inspector) && SystemInspector.getVerifierPanel(inspector).canProceed())
			{
				// The chooser comes from the inspector that SaveAction also uses, so its filter is
				// reset to null before each open dialog.
				SystemInspector.getFileChooser(inspector).setFilter(null);
				if (SystemInspector.getFileChooser(inspector).showOpenDialog(SystemInspector.getResources().getString("si_openSystem")))
				{
					// The path is prefixed as is, without escaping, so /home/a.xml gives
					// file:/home/a.xml.
					URL url = new URL("file:" + SystemInspector.getFileChooser(inspector).getPath());
					inspector.openUrl(url);
				}
			}
		}
		catch(MalformedURLException ex)
		{
			throw new RuntimeException(ex);
		}
		catch(IOException ex)
		{
			Main.infoError.accepts(ex.getMessage());
		}
	}
}
