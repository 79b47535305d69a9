/*
 * Callbacks for painting, hit-testing and selecting one element, named by its local id within an
 * ItemTable, plus notices that a template or zoom changed or that a document was attached or
 * detached.
 */
package unnamed;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Template;

import java.awt.Graphics2D;

public interface DiagramListener {
    public void paintElement(ItemTable context, int localId, Graphics2D g);

    public boolean hitElement(ItemTable context, int localId, double x, double y);

    public void setElementSelected(ItemTable context, int localId, boolean selected);

    public void onTemplateChanged(Template source);

    public void onZoomChanged(Template source);

    public void onDocumentDetached(Document source);

    public void onDocumentAttached(TemplateView view, int localId, Document doc);
}
