package unnamed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public final class StatusCellRenderer extends DefaultTableCellRenderer
{

	@Override
	public final Component getTableCellRendererComponent(JTable jtable, Object obj, boolean flag, boolean flag1, int i, int j)
	{
		// The value must be a TraceRow; its text is shown, in dark green when highlighted.
		TraceRow tracerow = (TraceRow)obj;
		JComponent jcomponent = (JComponent)super.getTableCellRendererComponent(jtable, tracerow.text, flag, flag1, i, j);
		jcomponent.setForeground(tracerow.highlighted ? Color.GREEN.darker() : Color.BLACK);
		return jcomponent;
	}
}
