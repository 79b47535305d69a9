/*
 * Menu action that hides all five label kinds: it unchecks the five show-menu items and tells the
 * editor to stop showing each matching label.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class HideAllLabelsAction extends AbstractAction
{
	public final SystemInspector inspector;

	public HideAllLabelsAction(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void actionPerformed(ActionEvent e)
	{
		// Check marks and editor flags are set separately, so both must change together to keep
		// the menu in step with the view.
		inspector.showGuardItem.setSelected(false);
		inspector.showSelectionItem.setSelected(false);
		inspector.showSyncItem.setSelected(false);
		inspector.showUpdateItem.setSelected(false);
		inspector.showInvariantItem.setSelected(false);
		// Editor keys differ from the item names: "sync" and "assign" match showSyncItem and
		// showUpdateItem.
		SystemInspector.getEditor(inspector).setShown("guard", false);
		SystemInspector.getEditor(inspector).setShown("select", false);
		SystemInspector.getEditor(inspector).setShown("sync", false);
		SystemInspector.getEditor(inspector).setShown("assign", false);
		SystemInspector.getEditor(inspector).setShown("invariant", false);
	}
}
