/*
 * Draws a simulation trace as a message sequence chart through FreeHEP VectorGraphics, with one
 * vertical lifeline per process of the system and one row per trace entry. Even trace indices hold
 * SystemState objects and odd ones hold Transition objects. computeColumnLayout must run before
 * drawHeader, drawEvents or a nonzero getChartWidth, because it fills the three column arrays they
 * all read. Row geometry is static: getEventTop, getEventBottom and getEventIndexAt convert
 * between row indices and y coordinates. Because of this, drawEvents can render any sub-range of
 * rows and draws rows at or past the trace's transitionBoundary in red tones.
 */
package com.talvitec.gui.simulator;

import com.talvitec.model.system.SystemEdge;
import com.talvitec.model.system.SystemLocation;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.Transition;
import com.talvitec.model.system.TalvitecSystem;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.RoundRectangle2D;

import org.freehep.graphics2d.VectorGraphics;

import unnamed.ObfuscationRegistry;
import unnamed.TraceListModel;

public class MessageSequenceChart
{
	/**
	 * Removes the registry entry under key "msc" for the class found by the name "bl"; a failed
	 * class lookup is silently ignored.
	 */
	public static void release()
	{
		try
		{
			ObfuscationRegistry.unregister(Class.forName("bl"), "msc");
		}
		catch(ClassNotFoundException e)
		{
		}
	}

	public static String headerFontName = "SansSerif";
	public static int headerFontStyle = Font.BOLD;
	public static int headerFontSize = 12;
	public static int headerHeight = 18;

	public static String timeLineFontName = "SansSerif";
	public static int timeLineFontSize = 9;
	public static int timeLineWidth = 16;

	public static String logStateFontName = "SansSerif";
	public static int logStateFontStyle = Font.PLAIN;
	public static int logStateFontSize = 12;

	public static String logMessageFontName = "SansSerif";
	public static int logMessageFontStyle = Font.PLAIN;
	public static int logMessageFontSize = 10;

	public static int logEventHeight = 30;
	public static int logEventMargin = 5;
	public static int logRoundCorner = 5;
	public static int logTopMargin = 10;
	public static int logLeftMargin = 10;
	public static int logEventHorizontalSpacing = 10;
	/**
	 * Computed once at class initialisation from logRoundCorner, giving 10, so logArrowWidth is 10
	 * / 3 = 3; changing logRoundCorner later does not update either value.
	 */
	public static int logArrowLength = 2 * logRoundCorner;
	public static int logArrowWidth = logArrowLength / 3;

	/**
	 * Each instance builds its fonts from the static settings at construction, so changing those
	 * static fields only affects charts created afterwards.
	 */
	public final Font messageFont =
		new Font(
			logMessageFontName,
			logMessageFontStyle,
			logMessageFontSize);
	public final Font stateFont =
		new Font(
			logStateFontName,
			logStateFontStyle,
			logStateFontSize);
	public final Font headerFont =
		new Font(
			headerFontName,
			headerFontStyle,
			headerFontSize);

	public final Color gridGray = new Color(230, 230, 230);

	public final Color headerTextColor = new Color(49, 101, 255);
	public final Color lineGray = new Color(230, 230, 230);
	public final Color paleBackground = new Color(240, 240, 240);
	public final Color paleBlue = new Color(185, 194, 226);
	public final Color slateBlue = new Color(165, 174, 206);
	public static final Color selectedPastEndLocationColor = new Color(226, 156, 156);
	public static final Color selectedLocationColor = new Color(206, 207, 255);
	public static final Color movedPastEndLocationColor = new Color(185, 115, 115);
	public static final Color movedLocationColor = new Color(165, 174, 206);
	public static final Color locationLabelColor = new Color(70, 70, 70);

	/**
	 * Registers this class under key "msc"; if the class cannot be found by name, a message is
	 * printed to standard error instead of failing class initialisation.
	 */
	static
	{
		try
		{
			ObfuscationRegistry.register(
				Class.forName("com.talvitec.gui.simulator.MessageSequenceChart"),
				"msc");
		}
		catch(ClassNotFoundException e)
		{
			System.err.println(
				"Do not obfuscate com.talvitec.gui.simulator.MessageSequenceChart");
		}
	}

	public TalvitecSystem system;
	public TraceListModel trace;

	public MessageSequenceChart(TalvitecSystem system, TraceListModel trace)
	{
		this.system = system;
		this.trace = trace;
		// The column arrays stay null until computeColumnLayout runs, so only the count is taken
		// here.
		processCount = system.getNoOfProcesses();
	}

	public static int getHeaderHeight()
	{
		return headerHeight;
	}

	/**
	 * Example: a trace of 5 entries gives 50 + 30 * 5 = 200 pixels.
	 */
	public final int getChartHeight()
	{
		return 50 + logEventHeight * trace.getSize();
	}

	/**
	 * Example: with last column width 60 and left edge 60, the width is 60 + 60 + 10 = 130.
	 */
	public final int getChartWidth()
	{
		// last column right edge plus a margin
		if(processNameWidths == null)
		{
			return 0;
		}

		return processNameWidths[processCount - 1]
			+ processLeftX[processCount - 1]
			+ logLeftMargin;
	}

	public int processCount;
	public int[] processNameWidths;
	public int[] processCenterX;
	public int[] processLeftX;

	/**
	 * Row i starts below the 10-pixel top margin and the 15-pixel start stub, so row 2 spans y 85
	 * to 115 with the default values.
	 */
	public static int getEventTop(int index)
	{
		return
			logTopMargin
				+ 15
				+ logEventHeight * index;
	}

	public static int getEventBottom(int index)
	{
		return
			logTopMargin
				+ 15
				+ logEventHeight * (index + 1);
	}

	/**
	 * Inverse of getEventTop: y 100 gives (100 - 25) / 30 = 2. The cast truncates toward zero, so
	 * y between -5 and 25 also yields 0.
	 */
	public static int getEventIndexAt(double y)
	{
		return (int)((y - logTopMargin - 15) / logEventHeight);
	}

	public static int getStringWidth(
		VectorGraphics graphics,
		String s)
	{
		return
			(int)(
				graphics
					.getFontMetrics()
					.getStringBounds(s, graphics)
					.getWidth());
	}

	/**
	 * transitionBoundary comes from the trace model; entries at or beyond it are drawn in red or
	 * reddish colours.
	 */
	public final boolean isPastEnd(int index)
	{
		return index >= trace.transitionBoundary;
	}

	/**
	 * Each column is as wide as the widest of the process name (in the header font) and its
	 * location names (in the state font), and never narrower than a "-" plus 4 pixels. The
	 * graphics font is switched per measurement, so it is left set to the state font afterwards.
	 */
	public final void computeColumnLayout(VectorGraphics graphics)
	{
		processNameWidths = new int[processCount];
		processCenterX = new int[processCount];
		processLeftX = new int[processCount];
		graphics.setFont(stateFont);

		int minWidth = getStringWidth(graphics, "-") + 4;
		for(int i = 0, x = 0; i < processCount; i++)
		{
			com.talvitec.model.system.Process process = system.getProcess(i);
			graphics.setFont(headerFont);
			processNameWidths[i] = getStringWidth(graphics, process.getName());
			graphics.setFont(stateFont);
			for(SystemLocation location : process.getLocations())
			{
				String name = location.getName();
				if(name != null && name.length() > 0)
				{
					processNameWidths[i] =
						Math.max(
							processNameWidths[i],
							getStringWidth(graphics, name));
				}
			}

			processNameWidths[i] = Math.max(minWidth, processNameWidths[i]);

			// x accumulates the widths of earlier columns, and each column adds 10 pixels of
			// spacing. Example: with widths 40 and 60, left edges are 10 and 60 and centres are 30
			// and 90.
			processLeftX[i] =
				logLeftMargin
					+ x
					+ i * logEventHorizontalSpacing;
			x += processNameWidths[i];

			processCenterX[i] = processLeftX[i] + processNameWidths[i] / 2;
		}
	}

	public final void drawHeader (VectorGraphics graphics, int width)
	{
		graphics.setColor(Color.black);
		graphics.drawLine(0, headerHeight - 1, width, headerHeight - 1);

		graphics.setColor(headerTextColor);
		graphics.setFont(headerFont);
		for(int i = 0; i < processCount; i++)
		{
			String name = system.getProcess(i).getName();
			// Centres the name in its column; 13 is the text baseline inside the 18-pixel header.
			graphics.drawString(
				name,
				1 + processLeftX[i]
					+ (processNameWidths[i] - getStringWidth(graphics, name)) / 2,
				13);
		}
	}

	public final void drawEvents(
		VectorGraphics graphics,
		int firstEvent,
		int lastEvent,
		int selectedEvent)
	{
		// For a trace ending in a state, size is 2m + 1, so middle is m and stateCount is m + 1;
		// the end stub below depends on this.
		int middle = trace.getSize() / 2;
		int stateCount = middle + 1;
		// The requested range is snapped separately to its even (state) and odd (transition)
		// bounds so both passes stay within firstEvent..lastEvent.
		int firstState =
			TraceListModel.isEvenIndex(firstEvent)
				? firstEvent
				: firstEvent + 1;
		int lastState =
			TraceListModel.isEvenIndex(lastEvent) ? lastEvent : lastEvent - 1;
		int firstTransition =
			TraceListModel.isOddIndex(firstEvent)
				? firstEvent
				: firstEvent + 1;
		int lastTransition =
			TraceListModel.isOddIndex(lastEvent) ? lastEvent : lastEvent - 1;

		graphics.setColor(Color.black);
		// DRAW HEADER
		if(firstEvent == 0)
		{
			for(int i = 0; i < processCount; i++)
			{
				// Start stub: a 5-pixel box per column and a line down to the top of row 0, drawn
				// only when the range begins at the first row.
				graphics.drawRect(
					processLeftX[i],
					logTopMargin,
					processNameWidths[i],
					5);
				graphics.drawLine(
					processCenterX[i],
					logTopMargin + 5,
					processCenterX[i],
					logTopMargin + 15);
			}
		}

		// DRAW COMMUNICATION LINES
		for(int i = firstTransition; i <= lastTransition; i += 2)
		{
			boolean pastEnd = isPastEnd(i);
			int y = getEventTop(i);
			Transition transition = (Transition)trace.getElementAt(i);
			graphics.setColor(pastEnd ? Color.red : Color.black);
			for(int j = 0; j < processCount; j++)
			{
				graphics.drawLine(processCenterX[j], y, processCenterX[j], y + logEventHeight);
				boolean communication = false;
				for(SystemEdge edge : transition.getEdges())
				{
					communication |= edge.getProcess().getIndex() == j;
				}

				if(communication)
				{
					// A process that takes part in the transition gets a downward arrowhead whose
					// tip lies 5 pixels into the following state row, where its location box
					// begins.
					graphics.drawLine(
						processCenterX[j],
						y + logEventMargin + logEventHeight,
						processCenterX[j] - logArrowWidth,
						y + logEventMargin - logArrowLength + logEventHeight);
					graphics.drawLine(
						processCenterX[j],
						y + logEventMargin + logEventHeight,
						processCenterX[j] + logArrowWidth,
						y + logEventMargin - logArrowLength + logEventHeight);
				}
			}
		}

		// DRAW MESSAGE NAMES
		graphics.setFont(messageFont);
		graphics.setColor(Color.red);

		for(int i = firstTransition; i <= lastTransition; i += 2)
		{
			Transition transition = (Transition)trace.getElementAt(i);
			SystemEdge[] edges = transition.getEdges();
			int edgeCount = edges.length;
			// Only transitions with at least two edges are drawn as messages. The first edge is
			// taken as the sender, and each further edge is a receiver with its own arrow on the
			// row's middle line.
			if(edgeCount > 1)
			{
				boolean leftArrow = false;
				boolean rightArrow = false;
				// The middle of this transition's own row, where only the life lines run.
				int y =
					getEventTop(i)
						+ logEventHeight / 2;
				int sender = edges[0].getProcess().getIndex();
				String name = edges[0].getName();
				name = name.substring(0, name.length() - 1); // drop the last character
				for(int j = 1; j < edgeCount; j++)
				{
					int receiver = edges[j].getProcess().getIndex();
					graphics.drawLine(processCenterX[sender], y, processCenterX[receiver], y);
					if(sender < receiver)
					{
						graphics.drawLine(
							processCenterX[receiver],
							y,
							processCenterX[receiver] - logArrowLength,
							y - logArrowWidth);
						graphics.drawLine(
							processCenterX[receiver],
							y,
							processCenterX[receiver] - logArrowLength,
							y + logArrowWidth);
						rightArrow = true;
					}
					else
					{
						graphics.drawLine(
							processCenterX[receiver],
							y,
							processCenterX[receiver] + logArrowLength,
							y - logArrowWidth);
						graphics.drawLine(
							processCenterX[receiver],
							y,
							processCenterX[receiver] + logArrowLength,
							y + logArrowWidth);
						leftArrow = true;
					}
				}

				// The label sits right of the sender if any receiver lies to its right and left of
				// it if any lies to its left, so it can appear twice.
				if(rightArrow)
				{
					graphics.drawString(
						name,
						5 + processCenterX[sender],
						y - 3);
				}

				if(leftArrow)
				{
					graphics.drawString(
						name,
						-3 + processCenterX[sender] - getStringWidth(graphics, name),
						y - 3);
				}
			}
		}

		// DRAW STATES
		graphics.setFont(stateFont);
		for(int i = firstState; i <= lastState; i += 2)
		{
			boolean pastEnd = isPastEnd(i);
			int y = getEventTop(i);
			for(int j = 0; j < processCount; j++)
			{
				boolean location = true;
				graphics.setColor(pastEnd ? Color.red : Color.black);
				graphics.drawLine(processCenterX[j], y, processCenterX[j], y + logEventHeight);
				// Row 0 shows every process's location. Later state rows show only processes that
				// took part in the preceding transition, plus every process when the row is the
				// selected one.
				if(i > 0)
				{
					location = false;
					Transition transition = (Transition)trace.getElementAt(i - 1);

					for(SystemEdge edge : transition.getEdges())
					{
						location |= edge.getProcess().getIndex() == j;
					}
				}

				if(location || selectedEvent == i)
				{
					SystemState state = (SystemState)trace.getElementAt(i);
					SystemLocation[] locations = state.getLocationVector();
					String name = locations[j].getName();
					if(name == null || name.length() == 0)
					{
						name = "-";
					}

					int width = getStringWidth(graphics, name) + 10;
					RoundRectangle2D.Float rect =
						new RoundRectangle2D.Float(
							processCenterX[j] -width / 2,
							y + logEventMargin,
							width + 1,
							logEventHeight - 2 * logEventMargin,
							logRoundCorner,
							logRoundCorner);
					// The colour set just before fillAndDraw serves for the outline: black for
					// processes that moved, grey for boxes shown only because the row is selected.
					if(location)
					{
						graphics.setColor(Color.black);
						graphics.fillAndDraw(
							rect,
							pastEnd ? movedPastEndLocationColor : movedLocationColor);
					}
					else
					{
						graphics.setColor(locationLabelColor);
						graphics.fillAndDraw(
							rect,
							pastEnd ? selectedPastEndLocationColor : selectedLocationColor);
					}

					// Example: if this comes to 7, the baseline is y + 7 + (30 - 7) / 2 = y + 18,
					// roughly centring the text in the row.
					int textHeight =
						graphics.getFontMetrics().getAscent()
							- graphics.getFontMetrics().getLeading()
							- graphics.getFontMetrics().getDescent();
					graphics.drawString(
						name,
						processCenterX[j] - width / 2 + 6,
						y
							+ textHeight
							+ (logEventHeight - textHeight) / 2);
				}
			}
		}

		if(lastEvent == trace.getSize() - 1)
		{
			graphics.setColor(Color.black);
			for(int i = 0; i < processCount; i++)
			{
				// This equals (2m + 1) * 30, so with the margins added, the end stub starts at the
				// bottom of the last row. Example: a size of 5 gives 150 + 25 = 175, which matches
				// getEventBottom(4).
				int y = middle * logEventHeight + stateCount * logEventHeight;
				graphics.drawLine(processCenterX[i], y + logTopMargin + 15,processCenterX[i], y + logTopMargin + 25);
				graphics.fillRect(processLeftX[i], y + logTopMargin + 25,processNameWidths[i], 5);
			}
		}
	}
}
