package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class ShowAllLabelsAction extends AbstractAction
{
	public final SystemInspector inspector;

	public ShowAllLabelsAction(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// This mirrors HideAllLabelsAction with true. Keep both key lists in step, including
		// "select" with the selection item and "assign" with the update item.
		inspector.showGuardItem.setSelected(true);
		inspector.showSelectionItem.setSelected(true);
		inspector.showSyncItem.setSelected(true);
		inspector.showUpdateItem.setSelected(true);
		inspector.showInvariantItem.setSelected(true);
		SystemInspector.getEditor(inspector).setShown("guard", true);
		SystemInspector.getEditor(inspector).setShown("select", true);
		SystemInspector.getEditor(inspector).setShown("sync", true);
		SystemInspector.getEditor(inspector).setShown("assign", true);
		SystemInspector.getEditor(inspector).setShown("invariant", true);
	}
}
