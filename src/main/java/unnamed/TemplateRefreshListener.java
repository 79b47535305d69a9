/*
 * On any property change, stores the property's owner in element and walks that element's template
 * with an EdgeVisitor built on this listener. EdgeDecorator uses it for location x and y changes.
 */
package unnamed;

import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Visitor;

public final class TemplateRefreshListener extends AbstractEventListener {
    public Element element;
    public Visitor visitor;
    
    public final EdgeDecorator edgeDecorator;
    
    public TemplateRefreshListener
        (final EdgeDecorator edgeDecorator) {
        super();
        this.edgeDecorator = edgeDecorator;
        this.visitor = new EdgeVisitor(this);
    }
    
    @Override
    public final void propertyChanged
        (final Property property, final String key,
         final Object oldValue, final Object newValue) {
        this.element = property.getParent();
        this.element.getTemplate().acceptSafe(this.visitor);
    }    
}
