/*
 * Shows a message sequence chart for the system held in an ObservableValue and the trace list
 * model. The chart rows go in the viewport and the chart header goes in the column header. A
 * change of system rebuilds both views, and list changes revalidate and repaint them. Column
 * layout needs a graphics context, so it runs on the first paint after a rebuild. exportChart
 * draws the whole trace, or only the selected rows, into a file through ExportAction.
 */
package unnamed;

import com.talvitec.gui.simulator.MessageSequenceChart;
import com.talvitec.model.system.TalvitecSystem;

import java.awt.Dimension;
import java.awt.Graphics;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.ps.PSGraphics2D;

public class MscScrollPane extends JScrollPane implements ListDataListener {

	private MessageSequenceChart chart;
	private ChartPanel headerView;
	private ChartRowPanel chartView;
	private ObservableValue system;
	private TraceListModel model;
	private ListSelectionModel selectionModel;
	/**
	 * False while the current chart still needs its column layout computed in paint.
	 */
	private boolean rendered;

	public MscScrollPane(ObservableValue system, TraceListModel model, ListSelectionModel selectionModel) {
		this.system = system;
		this.model = model;
		this.selectionModel = selectionModel;
		// The listeners are registered before the first build, so later list and system changes
		// reach this pane.
		model.addListDataListener(this);
		system.addObserver(new Observer(){
			public final void update(Observable observable, Object event) {
				// A change notified by the system value rebuilds the chart from scratch.
				rebuildView(MscScrollPane.this);
			}
		});
		rebuild();
	}

	/**
	 * Creates a new chart and views whenever a system is present and marks the layout as pending.
	 * With no system, both views are cleared.
	 */
	private void rebuild() {
		if (system.value != null) {
			chart = new MessageSequenceChart((TalvitecSystem)system.value, model);
			chartView = new ChartRowPanel(chart, selectionModel);
			headerView = new ChartPanel(chart);
			chartView.setInheritsPopupMenu(true);
			headerView.setInheritsPopupMenu(true);
			setViewportView(chartView);
			setColumnHeaderView(headerView);
			rendered = false;
			repaint();
		}
		else {
			// Marked done so paint does not try to lay out a chart.
			rendered = true;
			setViewportView(null);
			setColumnHeaderView(null);
		}
	}

	@Override
	public void paint(Graphics g) {
		// The Graphics is wrapped as a VectorGraphics so the chart's layout routine can use it.
		VectorGraphics gr = VectorGraphics.create(g);
		if(!rendered) {
			chart.computeColumnLayout(gr);
			rendered = true;
			// The first layout changes the chart's size, so the scroll pane is revalidated to pick
			// up the new extent.
			revalidate();
		}

		super.paint(gr);
	}


    /**
     * Each list-change callback revalidates, then repaints both views when they exist.
     */
    public void contentsChanged(ListDataEvent event) {
        revalidate();
        // No chart exists until a system has been set.
        if (chartView != null) {
            chartView.repaint();
            headerView.repaint();
        }
    }

    public void intervalAdded(ListDataEvent event) {
        revalidate();
        if (chartView != null) {
            chartView.repaint();
            headerView.repaint();
        }
    }

    public void intervalRemoved(ListDataEvent event) {
        revalidate();
        if (chartView != null) {
            chartView.repaint();
            headerView.repaint();
        }
    }

	/**
	 * selectionOnly limits the export to the rows from the lowest to the highest selected index;
	 * otherwise every row is exported.
	 */
	public final void exportChart(final boolean selectionOnly)
	{
		ExportAction exporter = new ExportAction() {

			@Override
			public final boolean export(File file) throws IOException
			{
				int selectionMin = 0;
				int selectionMax = model.getSize() - 1;

				if(selectionOnly)
				{
					selectionMin = selectionModel.getMinSelectionIndex();
					selectionMax = selectionModel.getMaxSelectionIndex();
				}

				// Lay out the chart on a throwaway graphics context first.
				VectorGraphics g = create(new ByteArrayOutputStream(), new Dimension(10,10));
				// A separate chart is built for the export, so the displayed chart's layout is not
				// touched.
				MessageSequenceChart chart = new MessageSequenceChart((TalvitecSystem) system.value, model);
				g.startExport();
				chart.computeColumnLayout(g);
				g.endExport();

				int exportTop, exportBottom;
				// Whole-range ends use 0 and the full chart height; partial ends use the event
				// bounds. For rows 2..4 of 10, the output height is the header height plus
				// getEventBottom(4) - getEventTop(2).
				exportTop = selectionMin == 0 ? 0 : MessageSequenceChart.getEventTop(selectionMin);
				exportBottom = selectionMax == model.getSize() - 1 ? chart.getChartHeight() : MessageSequenceChart.getEventBottom(selectionMax);
				Dimension dim = new Dimension(chart.getChartWidth(), MessageSequenceChart.getHeaderHeight() + (exportBottom - exportTop));

				VectorGraphics gg = create(new FileOutputStream(file), dim);
				gg.startExport();
				chart.drawHeader(gg, dim.width);
				// Shifts drawing up by exportTop, so the first exported event sits just below the
				// header.
				gg.translate(0, MessageSequenceChart.getHeaderHeight() - exportTop);
				chart.drawEvents(gg, selectionMin, selectionMax, -1);
				gg.endExport();
				return true;
			}
		};

		Properties properties = new Properties();
		// Requests portrait orientation for PostScript output.
		properties.setProperty(PSGraphics2D.ORIENTATION, "Portrait");
		exporter.properties = properties;
		exporter.show(this, "Export MSC", "export");
	}

    /**
     * Static accessors to the private state; the system observer above rebuilds through
     * rebuildView.
     */
    public static void rebuildView(MscScrollPane scrollPane) {
        scrollPane.rebuild();
    }

    public static ListSelectionModel getSelectionModel(MscScrollPane scrollPane) {
        return scrollPane.selectionModel;
    }

    public static TraceListModel getModel(MscScrollPane scrollPane) {
        return scrollPane.model;
    }

    public static ObservableValue getSystem(MscScrollPane scrollPane) {
        return scrollPane.system;
    }
}
