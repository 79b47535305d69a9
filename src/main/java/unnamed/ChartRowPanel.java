/*
 * Scrollable body of a message sequence chart with one fixed-height row per entry of the chart's
 * trace list, painting hover, press, selection and focus bands under the chart's own event
 * drawing. Selection lives in the shared ListSelectionModel: mouse release and up/down key release
 * write to it through selectRange, and the panel listens back on the model to scroll the lead row
 * into view. Hover tracking runs only between mouseEntered and mouseExited, which add and remove
 * the motion listener.
 */
package unnamed;

import com.talvitec.gui.simulator.MessageSequenceChart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.freehep.graphics2d.VectorGraphics;

public final class ChartRowPanel extends JPanel
    implements Scrollable, MouseMotionListener, MouseListener, FocusListener, KeyListener, ListSelectionListener
{
	/**
	 * True from a mouse press until the next selectRange; while set, the hovered row is drawn with
	 * an inset pale band to show the press.
	 */
	public boolean pressed;
	public ListSelectionModel selectionModel;
	public MessageSequenceChart chart;
	/**
	 * Row under the pointer, or -1 for none; paintComponent resets it to -1 if it lies past the
	 * end of a shrunk trace.
	 */
	public int hoverRow;

	public ChartRowPanel(MessageSequenceChart chart, ListSelectionModel selectionModel)
	{
		pressed = false;
		hoverRow = -1;
		this.chart = chart;
		this.selectionModel = selectionModel;
		// The panel registers itself for focus, key and mouse events here; motion events are added
		// only in mouseEntered, so moves are tracked just while the pointer is inside.
		addFocusListener(this);
		addKeyListener(this);
		addMouseListener(this);
		selectionModel.addListSelectionListener(this);
		setBackground(Color.white);
	}

	@Override
	public final void paintComponent(Graphics g)
	{
		VectorGraphics vectorgraphics = VectorGraphics.create(g);
		super.paintComponent(vectorgraphics);
		TraceListModel tracelistmodel = chart.trace;
		int width = getWidth();
		int first = selectionModel.getMinSelectionIndex();
		int last = selectionModel.getMaxSelectionIndex();
		// A selection left over from a longer trace is treated as no selection.
		if (first >= tracelistmodel.getSize())
			first = -1;
		if (hoverRow >= tracelistmodel.getSize())
			hoverRow = -1;
		if (hoverRow != -1)
		{
			vectorgraphics.setColor(chart.lineGray);
			vectorgraphics.fillRect(0, MessageSequenceChart.getEventTop(hoverRow), width, MessageSequenceChart.logEventHeight);
			// Pressing paints a pale band inset 2 pixels at top and bottom over the gray one, so
			// the gray shows as an outline.
			if (pressed)
			{
				vectorgraphics.setColor(chart.paleBackground);
				vectorgraphics.fillRect(0, MessageSequenceChart.getEventTop(hoverRow) + 2, width, MessageSequenceChart.logEventHeight - 4);
			}
		}
		if (first != -1)
		{
			vectorgraphics.setColor(chart.paleBlue);
			// Rows first..last are covered; for example, first = 2 and last = 4 give 3 rows, drawn
			// 4 pixels short to leave a margin.
			int rows = last - first + 1;
			vectorgraphics.fillRect(0, MessageSequenceChart.getEventTop(first) + 2, width, rows * MessageSequenceChart.logEventHeight - 4);
			// A focused panel also outlines the selection 1 pixel inside the filled band.
			if (hasFocus())
			{
				vectorgraphics.setColor(chart.slateBlue);
				vectorgraphics.drawRect(1, MessageSequenceChart.getEventTop(first) + 3, width - 3, rows * MessageSequenceChart.logEventHeight - 7);
			}
		}
		Rectangle clip = vectorgraphics.getClipBounds();
		// With no clip every row is drawn; otherwise only the rows meeting the clip plus one row
		// above it, clamped to 0..size-1.
		if (clip == null)
		{
			chart.drawEvents(vectorgraphics, 0, tracelistmodel.getSize() - 1, hoverRow);
		} else
		{
			int firstRow = Math.max(MessageSequenceChart.getEventIndexAt(clip.getY()) - 1, 0);
			int lastRow = Math.min(MessageSequenceChart.getEventIndexAt(clip.getY() + clip.getHeight()), tracelistmodel.getSize() - 1);
			chart.drawEvents(vectorgraphics, firstRow, lastRow, hoverRow);
		}
	}

	/**
	 * Clearing pressed and hoverRow here ends the press feedback whenever a click or key changes
	 * the selection.
	 */
	private void selectRange(int anchor, int lead)
	{
		pressed = false;
		selectionModel.setSelectionInterval(anchor, lead);
		hoverRow = -1;
		repaint();
	}

	/**
	 * Scrolls so the whole lead row is visible after a selection change.
	 */
	private void refreshView()
	{
		revalidate();
		repaint();
		scrollRectToVisible(new Rectangle(0, MessageSequenceChart.getEventTop(selectionModel.getLeadSelectionIndex()), getWidth(), MessageSequenceChart.logEventHeight));
	}

	public final void mouseMoved(MouseEvent mouseevent)
	{
		int oldHover = hoverRow;
		hoverRow = MessageSequenceChart.getEventIndexAt(mouseevent.getPoint().y);
		// Only the rows that gained or lost hover are repainted, not the whole panel.
		if (oldHover != hoverRow)
		{
			if (oldHover != -1)
				repaint(0, MessageSequenceChart.getEventTop(oldHover), getWidth(), MessageSequenceChart.logEventHeight);
			if (hoverRow != -1)
				repaint(0, MessageSequenceChart.getEventTop(hoverRow), getWidth(), MessageSequenceChart.logEventHeight);
		}
	}

	public final void mouseDragged(MouseEvent mouseevent)
	{
	}

	public final void mouseClicked(MouseEvent mouseevent)
	{
	}

	public final void mouseEntered(MouseEvent mouseevent)
	{
		mouseMoved(mouseevent);
		addMouseMotionListener(this);
	}

	public final void mouseExited(MouseEvent mouseevent)
	{
		removeMouseMotionListener(this);
		hoverRow = -1;
		repaint();
	}

	public final void mousePressed(MouseEvent mouseevent)
	{
		// Taking focus on press lets the arrow-key handling in keyReleased work after a click.
		grabFocus();
		pressed = true;
		repaint();
	}

	public final void mouseReleased(MouseEvent mouseevent)
	{
		// Selection happens on release, not press; Shift extends from the current anchor to the
		// released row, a plain release selects just that row.
		int i = MessageSequenceChart.getEventIndexAt(mouseevent.getPoint().y);
		if (mouseevent.isShiftDown())
			selectRange(selectionModel.getAnchorSelectionIndex(), i);
		else
			selectRange(i, i);
	}

	@Override
	public final Dimension getPreferredSize()
	{
		return new Dimension(chart.getChartWidth(), chart.getChartHeight());
	}

	public final Dimension getPreferredScrollableViewportSize()
	{
		return getPreferredSize();
	}

	public final int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		return MessageSequenceChart.logEventHeight;
	}

	public final int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		// A vertical block scroll moves one page of height, otherwise one of width.
		if (orientation == SwingConstants.VERTICAL)
			return visibleRect.height;
		else
			return visibleRect.width;
	}

	public final boolean getScrollableTracksViewportWidth()
	{
		// Returning true stretches the panel to the viewport's width when the viewport is wider
		// than the chart, so no blank area shows; otherwise the panel keeps its width and scrolls.
		if (getParent() instanceof JViewport)
		{
			if (((JViewport)getParent()).getWidth() > getPreferredSize().width)
				return true;
			else
				return false;
		} else
		{
			return false;
		}
	}

	public final boolean getScrollableTracksViewportHeight()
	{
		// Same rule as for width, applied to height.
		if (getParent() instanceof JViewport)
		{
			if (((JViewport)getParent()).getHeight() > getPreferredSize().height)
				return true;
			else
				return false;
		} else
		{
			return false;
		}
	}

	/**
	 * Focus changes repaint so the selection outline in paintComponent appears or disappears.
	 */
	public final void focusGained(FocusEvent focusevent)
	{
		repaint();
	}

	public final void focusLost(FocusEvent focusevent)
	{
		repaint();
	}

	@Override
	public final boolean isFocusable()
	{
		return true;
	}

	public final void keyPressed(KeyEvent keyevent)
	{
	}

	public final void keyReleased(KeyEvent keyevent)
	{
		// Arrow keys act on release and move the lead one row; Shift keeps the anchor and extends
		// the range.
		int i = selectionModel.getLeadSelectionIndex();
		TraceListModel tracelistmodel = chart.trace;
		// The lead row moves only within 0..last index.
		if (keyevent.getKeyCode() == KeyEvent.VK_DOWN && i < tracelistmodel.getSize() - 1)
		{
			int j = i + 1;
			if (keyevent.isShiftDown())
				selectRange(selectionModel.getAnchorSelectionIndex(), j);
			else
				selectRange(j, j);
		}
		if (keyevent.getKeyCode() == KeyEvent.VK_UP && i > 0)
		{
			int k = i - 1;
			if (keyevent.isShiftDown())
				selectRange(selectionModel.getAnchorSelectionIndex(), k);
			else
				selectRange(k, k);
		}
	}

	public final void keyTyped(KeyEvent keyevent)
	{
	}

	public final void valueChanged(ListSelectionEvent listselectionevent)
	{
		// An emptied model goes through selectRange with -1, which also clears pressed and hover
		// state; any other change scrolls the lead row into view.
		if (selectionModel.isSelectionEmpty())
			selectRange(-1, -1);
		else
			refreshView();
	}
}
