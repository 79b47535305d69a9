/*
 * Underlines text ranges in a jEdit text area in red and shows a range's message as the tooltip,
 * then passes each call on to the next highlight in the chain. Ranges are PositionException
 * objects that carry character offsets. init must run first, because it stores the text area and
 * the line height that painting uses.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Vector;

import org.syntax.jedit.JEditTextArea;
import org.syntax.jedit.TextAreaPainter;

public final class RangeHighlight implements TextAreaPainter.Highlight {
	
	public JEditTextArea textArea;
	public TextAreaPainter.Highlight next;
	public Vector ranges;
	public int lineHeight;
	
	public final void init(JEditTextArea textArea, TextAreaPainter.Highlight next) {
		this.textArea = textArea;
		this.next = next;
		this.lineHeight = textArea.getPainter().getFontMetrics().getHeight();
	}

	public final void setRanges(Vector newRanges) {
		// Repaints on any change except null to null.
		if (ranges != null || newRanges != null) {
			ranges = newRanges;
			textArea.repaint();
		}		
	}

	public final void paintHighlight(Graphics gfx, int line, int y)
	{
		if(ranges != null)
		{
			int start = textArea.getLineStartOffset(line);
			int end = textArea.getLineEndOffset(line);

			for (Iterator iterator = ranges.iterator(); iterator.hasNext();) {
				PositionException r = (PositionException) iterator.next();

				// Inclusive overlap test. Offsets are then made line-relative for offsetToX: for a
				// line at 100..140 and a range 90..110, from is 0 and to is 10.
				if (r.end >= start && r.start <= end) {
					int from = Math.max(start, r.start) - start;
					int to = Math.min(end, r.end) - start;
					int x1 = textArea.offsetToX(line, from);
					int x2 = textArea.offsetToX(line, to);
					
					gfx.setColor(Color.RED);
					// The underline is drawn one line height below y.
					gfx.drawLine(x1, y + lineHeight, x2, y + lineHeight);
				}
			}
		}

		if (next != null) {
			next.paintHighlight(gfx, line, y);
		}
	}

	public final String getToolTipText(MouseEvent evt) {
		if(ranges != null) {
			int offset = textArea.xyToOffset(evt.getX(), evt.getY());
			
			for (Iterator iterator = ranges.iterator(); iterator.hasNext();) {
				PositionException r = (PositionException) iterator.next();
	
				// The first range containing the offset supplies the tooltip; if none does, the
				// next highlight is asked.
				if (r.start <= offset && offset <= r.end) {
					return r.message;
				}
			}
		}

		if (next != null) {
			return next.getToolTipText(evt);
		}
		
		return null;
	}
}
