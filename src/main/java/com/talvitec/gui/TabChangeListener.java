package com.talvitec.gui;

import java.awt.EventQueue;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class TabChangeListener
	implements ChangeListener
{
	public final SystemInspector inspector;

	public TabChangeListener(SystemInspector inspector)
	{
		this.inspector = inspector;
	}

	public final void stateChanged(ChangeEvent e)
	{
		// The zoom listener and binding come off the old view before setView and are reattached
		// afterwards, so they follow the newly selected view. An index outside 0 to 2 keeps the
		// view.
		SystemInspector.getView(inspector).removePropertyChangeListener(SystemInspector.getZoomListener(inspector));
		SystemInspector.getView(inspector).unbind();
		switch(SystemInspector.getTabs(inspector).getSelectedIndex())
		{
		case 0:
			SystemInspector.setView(inspector, SystemInspector.getEditor(inspector));
			break;

		case 1:
            // Simulator setup is deferred to a later event, after the view has already switched to
            // it.
            EventQueue.invokeLater(new Runnable() {
				public final void run()
				{
					SystemInspector.initSimulator(inspector);
				}
            });
			SystemInspector.setView(inspector, SystemInspector.getSimulator(inspector));
			break;

		case 2:
			SystemInspector.setView(inspector, SystemInspector.getVerifierPanel(inspector));
			break;
		}
		SystemInspector.getView(inspector).addPropertyChangeListener(SystemInspector.getZoomListener(inspector));
		SystemInspector.getView(inspector).bind();
		// The zoom menu state is refreshed from the abilities of the view now bound.
		inspector.setZoomEnabled(SystemInspector.getView(inspector).canZoom);
		inspector.setZoomToFitEnabled(SystemInspector.getView(inspector).canZoomToFit);
	}
}
