package com.talvitec.gui;

import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.Property;

import org.swixml.SwingEngine;

public final class TitleUpdater extends AbstractEventListener
{
	public final SystemInspector inspector;

	public TitleUpdater(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	/**
	 * Rebuilds the window title whenever the watched property changes.
	 */
	public final void propertyChanged(Property property, String key, Object oldValue, Object newValue)
	{
		// newValue is taken as the title; elsewhere "a.xml" becomes "a.xml - TALVITEC", and an empty
		// title gives "TALVITEC".
		String title = (String)newValue;
		if (SwingEngine.isMacOSX())
		{
			if (title == null || title.length() == 0)
				title = "Untitled";
		}
		else if (title != null && title.length() > 0)
			title += " - TALVITEC";
		else
			title = "TALVITEC";
		inspector.setTitle(title);
	}
}
