package unnamed;

import com.talvitec.gui.editor.Editor;

/**
 * The selection of the editor's diagram: one element of the shown template at a time.
 */
public final class ModelController {
    public final Editor listenerOwner;
    private final TemplateView view;
    private int selected = -1;

    public ModelController(Editor owner, TemplateView view) {
        listenerOwner = owner;
        this.view = view;
    }

    public final boolean isSelected(int id) {
        return id == selected;
    }

    public final void select(int id) {
        selected = id;
        view.setSelected(id);
    }

    public final int getSelected() {
        return selected;
    }
}
