/*
 * Column header strip for a message sequence chart: sized to the chart's width and fixed header
 * height, filled with the chart's grid gray, and painted by handing a vector graphics wrapper to
 * the chart's header drawing.
 */
package unnamed;

import com.talvitec.gui.simulator.MessageSequenceChart;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

import org.freehep.graphics2d.VectorGraphics;

public final class ChartPanel extends JPanel
{
	private MessageSequenceChart chart;

	public ChartPanel(MessageSequenceChart chart)
	{
		this.chart = chart;
		setBackground(chart.gridGray);
	}

	@Override
	public final Dimension getPreferredSize()
	{
		return new Dimension(chart.getChartWidth(), MessageSequenceChart.getHeaderHeight());
	}

	@Override
	public final void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		chart.drawHeader(VectorGraphics.create(g), getWidth());
	}
}
