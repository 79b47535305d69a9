/*
 * Editor listener whose selection queries and selection requests go straight to a ModelController,
 * built as an inner instance of that controller's listenerOwner.
 */
package unnamed;

import com.talvitec.gui.editor.Editor.ListenerBase;

public final class ForwardingSelector extends ListenerBase {
    public final ModelController target;

    public ForwardingSelector(ModelController t) {
        t.listenerOwner.super();
        target = t;
    }

    @Override
    public final boolean isSelected(int id) {
        return target.isSelected(id);
    }

    @Override
    public final void select(int id) {
        target.select(id);
    }
}
