/*
 * Small chart drawing a vector of Integer values as a filled step outline against two axes, with
 * the left label near the top and the right label near the bottom corner. setData stores the
 * values with their x scale and capacity, sets a count/capacity tooltip, and builds the outline;
 * the outline is in pixel coordinates, so every resize rebuilds it.
 */
package unnamed;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Vector;

import javax.swing.JComponent;

public final class UsageGauge extends JComponent
    implements ComponentListener
{
	public String rightLabel;
	public String leftLabel;
	/**
	 * Divides each item value to place it along x; a value equal to scale reaches the right edge.
	 */
	public int scale;
	/**
	 * Item count for full height; after the k-th item the outline has risen k/capacity of the
	 * height.
	 */
	public int capacity;
	public Vector items;
	public Polygon fillShape;

	public final void componentHidden(ComponentEvent componentevent)
	{
	}

	public final void componentMoved(ComponentEvent componentevent)
	{
	}

	public final void componentResized(ComponentEvent componentevent)
	{
		updateFillShape();
	}

	public final void componentShown(ComponentEvent componentevent)
	{
	}

	private UsageGauge(String rightLabel, String leftLabel)
	{
		scale = 0;
		capacity = 100;
		fillShape = new Polygon();
		this.rightLabel = rightLabel;
		this.leftLabel = leftLabel;
		addComponentListener(this);
	}

	public UsageGauge(String rightLabel, String leftLabel, Vector items, int scale, int capacity)
	{
		this(rightLabel, leftLabel);
		setData(items, scale, capacity);
	}

	private void setData(Vector items, int scale, int capacity)
	{
		this.items = items;
		this.scale = scale;
		this.capacity = capacity;
		// Example: 3 items and capacity 8 give "3/8 (37%)" by integer division; a non-positive
		// capacity shows N/A.
		if (capacity > 0)
			setToolTipText(items.size() + "/" + capacity + " (" + (items.size() * 100) / capacity + "%)");
		else
			setToolTipText("0/0 (N/A%)");
		updateFillShape();
	}

	private void updateFillShape()
	{
		// The outline starts at the bottom-right corner, takes a vertical step at each item's x,
		// and closes at the right edge at the final height. Example: width 101, height 51, scale
		// 10, capacity 10 and a first item of 5 give points (51, 50) then (51, 45).
		if (items != null && !items.isEmpty() && capacity > 0)
		{
			fillShape = new Polygon();
			int i = getWidth() - 1;
			int j = getHeight() - 1;
			int k = 0;
			fillShape.addPoint(i + 1, j);
			for (Integer integer : (Vector<Integer>)items)
			{
				fillShape.addPoint((integer.intValue() * i) / scale + 1, j - (k * j) / capacity);
				k++;
				fillShape.addPoint((integer.intValue() * i) / scale + 1, j - (k * j) / capacity);
			}

			fillShape.addPoint(i + 1, j - (k * j) / capacity);
		} else
		{
			// With no items or no capacity there is no outline, and paint draws only axes and
			// labels.
			fillShape = null;
		}
		repaint();
	}

	@Override
	public final void paint(Graphics g)
	{
		if (fillShape != null)
		{
			g.setColor(Color.lightGray);
			g.fillPolygon(fillShape);
			g.setColor(Color.blue);
			g.drawPolygon(fillShape);
		}
		g.setColor(Color.black);
		g.drawLine(0, 0, 0, getHeight() - 1);
		g.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1);
		FontMetrics fontmetrics = g.getFontMetrics(g.getFont());
		// Half the font height sets the label baselines: the left one just below the top, the
		// right one right-aligned just above the bottom.
		int i = fontmetrics.getHeight() / 2;
		if (leftLabel != null)
			g.drawString(leftLabel, 2, i + 3);
		if (rightLabel != null)
		{
			int j = fontmetrics.stringWidth(rightLabel) + 1;
			g.drawString(rightLabel, getWidth() - j, (getHeight() - i) + 3);
		}
	}
}
