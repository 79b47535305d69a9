/*
 * Walks model elements and passes each one that carries a "#tree.label" string to onLabel before
 * the usual visit goes on.
 */
package unnamed;

import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.PrototypeVisitor;

public abstract class LabelVisitor extends PrototypeVisitor {

    public abstract void onLabel(Element e, String label);

    @Override
    public void visitElement(Element e) throws Exception {
        String label = (String) e.getPropertyValue("#tree.label");
        if (label != null) onLabel(e, label);
        super.visitElement(e);
    }

}
