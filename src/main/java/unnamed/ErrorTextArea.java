/*
 * Text editor bound to one named property of a model element, showing that property's "errors"
 * sub-property as highlighted ranges. bind commits the current text, moves the value and errors
 * listeners from the old element's prototype to the new one's, then loads text and errors. Edits
 * are written back by commitText on focus loss or rebinding as one command pair, and any text
 * change clears the highlight until new errors arrive.
 */
package unnamed;

import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.EventListener;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.SetPropertyCommand;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.syntax.jedit.JEditTextArea;
import org.syntax.jedit.TextAreaDefaults;

public final class ErrorTextArea extends JEditTextArea
{
	private Document document;
	private Element element;
	private String propertyName;
	private RangeHighlight errorHighlight = new RangeHighlight();
	/**
	 * Reloads the text when the prototype's property changes; loadText leaves text and caret alone
	 * when they already match, so the echo of commitText's own write changes nothing.
	 */
	public EventListener valueListener = new AbstractEventListener()
	{

		public final void propertyChanged(Property property, String key, Object oldValue, Object newValue)
		{
			ErrorTextArea.reloadText(ErrorTextArea.this);
		}

	};
	/**
	 * Replaces the highlighted ranges when the errors sub-property changes.
	 */
	private EventListener errorsListener = new AbstractEventListener()
	{

		public final void propertyChanged(Property property, String key, Object oldValue, Object newValue)
		{
			ErrorTextArea.reloadErrors(ErrorTextArea.this);
		}

	};

	public ErrorTextArea(TextAreaDefaults defaults)
	{
		super(defaults);
		addFocusListener(new FocusAdapter()
		{

			@Override
			public final void focusLost(FocusEvent focusevent)
			{
				commitText();
			}

		}
);
		addMouseListener(new MouseAdapter()
		{

			@Override
			public final void mouseReleased(MouseEvent mouseevent)
			{
				showPopup(mouseevent);
			}

			@Override
			public final void mousePressed(MouseEvent mouseevent)
			{
				showPopup(mouseevent);
			}

			private void showPopup(MouseEvent mouseevent)
			{
				if (mouseevent.isPopupTrigger())
					ErrorTextArea.getPopupMenu(ErrorTextArea.this).show(mouseevent.getComponent(), mouseevent.getX(), mouseevent.getY());
			}

		}
);
		// Any edit drops the error ranges, since offsets computed for the old text would no longer
		// fit the new text.
		getDocument().addDocumentListener(new DocumentListener()
		{

			public final void insertUpdate(DocumentEvent documentevent)
			{
				ErrorTextArea.getErrorHighlight(ErrorTextArea.this).setRanges(null);
			}

			public final void removeUpdate(DocumentEvent documentevent)
			{
				ErrorTextArea.getErrorHighlight(ErrorTextArea.this).setRanges(null);
			}

			public final void changedUpdate(DocumentEvent documentevent)
			{
				ErrorTextArea.getErrorHighlight(ErrorTextArea.this).setRanges(null);
			}

		}
);
		painter.addCustomHighlight(errorHighlight);
	}

	private void loadText()
	{
		// Text is replaced and the caret moved to the start only when the stored value differs
		// from what is shown.
		Property property = element.getProperty(propertyName);
		String s = property.getValue().toString();
		if (!s.equals(getText()))
		{
			setText(s);
			setCaretPosition(0);
		}
	}

	private void refreshErrors()
	{
		errorHighlight.setRanges(getErrors());
	}

	private Vector getErrors()
	{
		return (Vector)element.getProperty(propertyName).getPropertyValue("errors");
	}

	public final void bind(Document newDocument, Element newElement, String newPropertyName)
	{
		// Committing first stores pending edits into the old element before the binding moves.
		commitText();
		if (element != null)
		{
			Element prototype = element.getPrototype();
			prototype.getProperty(propertyName).removeListener(valueListener);
			prototype.getProperty(propertyName).getProperty("errors").removeListener(errorsListener);
		}
		document = newDocument;
		element = newElement;
		propertyName = newPropertyName;
		// A null element leaves the area unbound, and commitText then does nothing.
		if (element != null)
		{
			Element prototype = element.getPrototype();
			prototype.getProperty(propertyName).addListener(valueListener);
			prototype.getProperty(propertyName).getProperty("errors").addListener(errorsListener);
			loadText();
			refreshErrors();
		}
	}

	public final void commitText()
	{
		if (element != null)
		{
			Property property = element.getProperty(propertyName);
			String s = getText();
			// Unchanged text issues no command; otherwise one execute call first clears the
			// errors, then sets the property to the new text.
			if (!s.equals(property.getValue()))
			{
				document.execute(new Command[] {
					new SetPropertyCommand(property, "errors", null),
					new SetPropertyCommand(element, propertyName, s)
				}
);
			}
		}
	}

	/**
	 * These static accessors let the anonymous listeners reach private members of the area that
	 * created them.
	 */
	public static void reloadText(ErrorTextArea errortextarea)
	{
		errortextarea.loadText();
	}

	public static void reloadErrors(ErrorTextArea errortextarea)
	{
		errortextarea.refreshErrors();
	}

	public static JPopupMenu getPopupMenu(ErrorTextArea errortextarea)
	{
		return errortextarea.popup;
	}

	public static RangeHighlight getErrorHighlight(ErrorTextArea errortextarea)
	{
		return errortextarea.errorHighlight;
	}
}
