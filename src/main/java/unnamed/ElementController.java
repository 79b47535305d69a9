/*
 * Abstract per-lane controller that keeps one view's item tables in step with model elements. Each
 * element is mapped through its template to an ItemTable of the view, and its item is found by
 * element and slot; subclasses supply drawing, hit testing, selection and loading of an item
 * through the abstract methods. Updates and removals call view.refreshBounds before touching the
 * table and repaint the affected item.
 */
package unnamed;

import com.talvitec.model.core2.Constants;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Element;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * view and slot are set only by onDocumentAttached, so methods that use them need that call first.
 */
public abstract class ElementController
    implements DiagramListener, Constants
{
	public TemplateView view;
	public int slot;
	public int lane;

	public ElementController(int i)
	{
		lane = i;
	}

	/**
	 * Reads an optional property as a flag; absent counts as false, and a present value must be a
	 * Boolean.
	 */
	public static boolean hasFlag(Element element, String key)
	{
		Object value = element.getPropertyValue(key);
		if (value != null && ((Boolean)value).booleanValue())
			return true;
		else
			return false;
	}

	/**
	 * Fixed items take SELECTED_COL regardless of other flags; hovered and selected items both get
	 * the brighter base color, all others keep it.
	 */
	public Color pickColor(ItemTable itemtable, int i, Color color)
	{
		if (itemtable.isFixed(i))
			return SELECTED_COL;
		if (itemtable.isHovered(i))
			return color.brighter();
		if (itemtable.isSelected(i))
			return color.brighter();
		else
			return color;
	}

	/**
	 * Subclasses return false to stop updateElement from marking their items highlighted.
	 */
	public boolean acceptsSelection()
	{
		return true;
	}

	/**
	 * put returns the item index for this element at this slot and lane; applyElement fills that
	 * item, then its highlight flag is set and it is repainted.
	 */
	public void updateElement(Element element)
	{
		ItemTable itemtable = getTable(element);
		if (itemtable != null)
		{
			view.refreshBounds();
			int i = itemtable.put(element, slot, lane);
			applyElement(itemtable, element, i);
			itemtable.setHighlighted(i, acceptsSelection());
			view.repaintElement(i);
		}
	}

	/**
	 * The item is repainted while still in the table so its old area is redrawn, and a selected
	 * item clears the view's selection before removal.
	 */
	public final void removeElement(Element element)
	{
		ItemTable itemtable = getTable(element);
		if (itemtable != null)
		{
			int i = itemtable.indexOf(element, slot);
			if (i > -1)
			{
				view.refreshBounds();
				if (itemtable.isSelected(i))
					view.setSelected(-1);
				view.repaintElement(i);
				itemtable.remove(i);
			}
		}
	}

	/**
	 * Repaints before and after applyElement so both the old and the new extent of the item are
	 * redrawn.
	 */
	public final void reselectElement(Element element)
	{
		ItemTable itemtable = getTable(element);
		if (itemtable != null)
		{
			int i = itemtable.indexOf(element, slot);
			if (i > -1)
			{
				view.refreshBounds();
				view.repaintElement(i);
				applyElement(itemtable, element, i);
				view.repaintElement(i);
			}
		}
	}

	/**
	 * Looks the element up in slot i rather than this controller's slot, and sets its hovered
	 * flag.
	 */
	public final void setElementFlag(int i, Element element, boolean flag)
	{
		ItemTable itemtable = getTable(element);
		if (itemtable != null)
		{
			int j = itemtable.indexOf(element, i);
			if (j > -1)
			{
				itemtable.setHovered(j, flag);
				view.repaintElement(j);
			}
		}
	}

	public final ItemTable getTable(Element element)
	{
		if (element != null)
			return view.getModelFor(element.getTemplate());
		else
			return null;
	}

	public int getElementX(Element element)
	{
		return element.getX();
	}

	public int getElementY(Element element)
	{
		return element.getY();
	}

	/**
	 * Stores view and slot before initTemplate runs, so subclass setup can use them; the template
	 * element is the document's "#template" property.
	 */
	public final void onDocumentAttached(TemplateView view, int slot, Document document)
	{
		this.view = view;
		this.slot = slot;
		initTemplate((Element)document.getPropertyValue("#template"));
	}

	/**
	 * Passes the same "#template" property to detachTemplate.
	 */
	public final void onDocumentDetached(Document document)
	{
		detachTemplate((Element)document.getPropertyValue("#template"));
	}

	public abstract void initTemplate(Element element);

	public abstract void detachTemplate(Element element);

	public abstract void paintElement(ItemTable itemtable, int i, Graphics2D graphics2d);

	public abstract boolean hitElement(ItemTable itemtable, int i, double x, double y);

	public abstract void setElementSelected(ItemTable itemtable, int i, boolean flag);

	public abstract void applyElement(ItemTable itemtable, Element element, int i);
}
