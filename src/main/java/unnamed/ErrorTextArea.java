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

/**
 * Editor bound to one property of an element; the property's "errors" subproperty is shown as
 * highlighted ranges.
 */
public final class ErrorTextArea extends JEditTextArea
{
	private Document document;
	private Element element;
	private String propertyName;
	private RangeHighlight errorHighlight = new RangeHighlight();
	public EventListener valueListener = new AbstractEventListener()
	{

		public final void propertyChanged(Property property, String s, Object obj, Object obj1)
		{
			ErrorTextArea.reloadText(ErrorTextArea.this);
		}

	};
	private EventListener errorsListener = new AbstractEventListener()
	{

		public final void propertyChanged(Property property, String s, Object obj, Object obj1)
		{
			ErrorTextArea.reloadErrors(ErrorTextArea.this);
		}

	};

	public ErrorTextArea(TextAreaDefaults textareadefaults)
	{
		super(textareadefaults);
		addFocusListener(new FocusAdapter()
		{

			@Override
			public final void focusLost(FocusEvent focusevent)
			{
				// Losing focus commits the edited text to the document.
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
				// Both press and release are checked because the popup trigger comes on different
				// events on different platforms.
				showPopup(mouseevent);
			}

			private void showPopup(MouseEvent mouseevent)
			{
				if (mouseevent.isPopupTrigger())
					ErrorTextArea.getPopupMenu(ErrorTextArea.this).show(mouseevent.getComponent(), mouseevent.getX(), mouseevent.getY());
			}

		}
);
		getDocument().addDocumentListener(new DocumentListener()
		{

			public final void insertUpdate(DocumentEvent documentevent)
			{
				// Any edit drops the error ranges, since their offsets no longer match the text.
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
		Property property = element.getProperty(propertyName);
		String s = property.getValue().toString();
		// Text is replaced only when it differs, so a change caused by our own commit leaves the
		// caret in place.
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

	public final void bind(Document document1, Element element1, String s)
	{
		// Pending edits go to the old binding before it is replaced.
		commitText();
		if (element != null)
		{
			// Listeners sit on the prototype's property and must be removed with the old
			// propertyName before it is reassigned.
			Element element2 = element.getPrototype();
			element2.getProperty(propertyName).removeListener(valueListener);
			element2.getProperty(propertyName).getProperty("errors").removeListener(errorsListener);
		}
		document = document1;
		element = element1;
		propertyName = s;
		// A null element leaves the editor unbound.
		if (element != null)
		{
			Element element3 = element.getPrototype();
			element3.getProperty(propertyName).addListener(valueListener);
			element3.getProperty(propertyName).getProperty("errors").addListener(errorsListener);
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
			if (!s.equals(property.getValue()))
			{
				// Clearing the errors and setting the value in one execute keeps stale errors from
				// outliving the text they refer to.
				SetPropertyCommand setpropertycommand = new SetPropertyCommand(property, "errors", null);
				SetPropertyCommand setpropertycommand1 = new SetPropertyCommand(element, propertyName, s);
				document.execute(new Command[] {
					setpropertycommand, setpropertycommand1
				}
);
			}
		}
	}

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
