/*
 * Table cell renderer for TraceRow values: shows the row's text with the default look, colored
 * dark green when the row is highlighted and black otherwise.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public final class StatusCellRenderer extends DefaultTableCellRenderer
{

	@Override
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// Every value in this column must be a TraceRow.
		TraceRow cell = (TraceRow)value;
		JComponent component = (JComponent)super.getTableCellRendererComponent(table, cell.text, isSelected, hasFocus, row, column);
		component.setForeground(cell.highlighted ? Color.GREEN.darker() : Color.BLACK);
		return component;
	}
}
