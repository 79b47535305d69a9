/*
 * Controller whose matchesElement accepts only the one element currently selected.
 * setSelectedElement repaints the old element's item, switches, then repaints the new one's, so
 * the highlight moves; setting the same element again does nothing.
 */
package unnamed;

import com.talvitec.model.core2.Element;

public final class ElementSelection extends BasicElementController
{
	private Element selectedElement;

	public ElementSelection(int i)
	{
	    super(i, -1, -1, -1, -1, -1, -1, -1);
	}

	@Override
	public final boolean matchesElement(Element element)
	{
		if (element == selectedElement)
			return true;
		else
			return false;
	}

	private void updateHighlight()
	{
		if (selectedElement != null)
		{
			ItemTable itemtable = getTable(selectedElement);
			if (itemtable != null)
				view.repaintElement(itemtable.indexOf(selectedElement, slot));
		}
	}

	public final void setSelectedElement(Element element)
	{
		if (selectedElement != element)
		{
			updateHighlight();
			selectedElement = element;
			updateHighlight();
		}
	}
}
