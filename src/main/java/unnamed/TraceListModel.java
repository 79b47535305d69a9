/*
 * Swing list model over a trace held as a Vector of Transition objects, the first being a start
 * entry whose target is the initial state. With n transitions the list has 2n-1 rows; for n = 3
 * that is 5 rows. setState, insertTransition, setTransitions and loadTrace replace or extend the
 * trace, fire matching list events, and report to an optional TraceObserver and CoverageTracker.
 * transitionBoundary marks the row from which entries count as fixed.
 */
package unnamed;

import com.talvitec.engine.Parser;
import com.talvitec.engine.ProtocolException;
import com.talvitec.model.system.SystemEdge;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.Transition;
import com.talvitec.model.system.TalvitecSystem;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.swing.AbstractListModel;

// Even list indices show the states of the trace, odd indices the transitions between them.
public class TraceListModel extends AbstractListModel
{
	private Vector transitions;
	public int transitionBoundary;
	public CoverageTracker transitionsObserver = null;
	private TraceObserver observer = null;

	/**
	 * Replays every transition already in the trace to a newly set observer.
	 */
	public final void setObserver(TraceObserver observer)
	{
		this.observer = observer;
		if (observer != null)
			for (Transition transition : (Vector<Transition>)transitions)
			{
				observer.transitionAdded(transition);
			}

	}

	public TraceListModel()
	{
		transitions = new Vector();
		transitionBoundary = 0;
	}

	/**
	 * Clears the trace, then starts a new one holding only a start entry with null source and the
	 * given state, giving one row; a null state leaves it empty.
	 */
	public final void setState(SystemState state)
	{
		int size = getSize();
		if (size > 0)
		{
			fireIntervalRemoved(this, 0, size - 1);
			if (observer != null)
				observer.traceCleared();
		}
		transitions = new Vector();
		transitionBoundary = 0;
		if (state != null)
		{
			transitions.add(new Transition(null, null, state));
			fireIntervalAdded(this, 0, 0);
		}
		if (observer != null)
			for (Transition transition : (Vector<Transition>)transitions)
				observer.transitionAdded(transition);

		if (transitionsObserver != null)
			transitionsObserver.countTrace(transitions);
	}

	/**
	 * Row i must be a state row; j = i/2 is the transition that reached it. Later transitions are
	 * dropped, each reported as removed, then the new one is appended. Example: 4 transitions (7
	 * rows) and i = 2 give j = 1, transitions 3 and 2 are removed, and the new one becomes row 3
	 * with its target at row 4.
	 */
	public final void insertTransition(int i, Transition transition)
	{
		assert i >= 0 && i < getSize() && isEvenIndex(i);
		int j = i / 2;
		int k = transitions.size();
		if (j < k - 1)
		{
			for (int l = k - 1; l > j; l--)
			{
				if (observer != null)
					observer.transitionRemoved((Transition)transitions.elementAt(l));
				transitions.remove(l);
			}

			fireIntervalRemoved(this, 2 * j, 2 * k - 1);
			if (transitionsObserver != null)
				transitionsObserver.countTrace(transitions);
		}
		transitions.add(transition);
		if (transitionsObserver != null)
			transitionsObserver.countTransition(transition);
		// The boundary equals the new row count, so only the last row reads as fixed.
		transitionBoundary = 2 * transitions.size() - 1;
		fireIntervalAdded(this, 2 * j, 2 * transitions.size() - 1);
		if (observer != null)
			observer.transitionAdded(transition);
	}

	/**
	 * Replaces the whole trace; i counts trailing transitions whose rows become fixed. Example: 5
	 * transitions and i = 2 give a boundary of 7, so rows 7 and 8 of 9 are fixed; i = 0 fixes only
	 * the last row.
	 */
	public final void setTransitions(Vector trace, int i)
	{
		int oldSize = transitions.size();
		int newSize = trace.size();
		if (observer != null)
			observer.traceCleared();
		transitions = trace;
		if (transitionsObserver != null)
			transitionsObserver.countTrace(transitions);
		transitionBoundary = 2 * (transitions.size() - i) - 1;
		fireIntervalRemoved(this, 0, 2 * oldSize - 1);
		fireIntervalAdded(this, 0, 2 * newSize - 1);
		if (observer != null)
			for (Transition transition : (Vector<Transition>)transitions)
				observer.transitionAdded(transition);

	}

	public static boolean isEvenIndex(int i)
	{
		if ((i & 1) == 0)
			return true;
		else
			return false;
	}

	public static boolean isOddIndex(int i)
	{
		if ((i & 1) == 1)
			return true;
		else
			return false;
	}

	/**
	 * A row is fixed at or after transitionBoundary, and the last row always is.
	 */
	public final boolean isFixedIndex(int i)
	{
		if (i >= transitionBoundary || i == getSize() - 1)
			return true;
		else
			return false;
	}

	public final boolean isLastIndex(int i)
	{
		if (i == getSize() - 1)
			return true;
		else
			return false;
	}

	public final int getLastIndex()
	{
		return getSize() - 1;
	}

	public int getSize()
	{
		if (transitions.size() == 0)
			return 0;
		else
			return 2 * transitions.size() - 1;
	}

	public Object getElementAt(int i)
	{
		if (isEvenIndex(i))
			return ((Transition)transitions.get(i / 2)).getTarget();
		else
			return transitions.get(i / 2 + 1);
	}

	/**
	 * Maps a state row to the transition that reached it and a transition row to the transition
	 * itself, so rows 2m+1 and 2m+2 share transition m+1.
	 */
	public final Transition getTransitionAt(int i)
	{
		if (isEvenIndex(i))
			return (Transition)transitions.get(i / 2);
		else
			return (Transition)transitions.get(i / 2 + 1);
	}

	/**
	 * Parses an XTR trace against the given system and installs it with no extra fixed rows.
	 */
	public final void loadTrace(TalvitecSystem system, InputStream inputstream)
	    throws ProtocolException, IOException
	{
		Parser parser = new Parser(new BufferedInputStream(inputstream));
		setTransitions(parser.parseXTRTrace(system), 0);
	}

	/**
	 * Writes the initial state, then for each later transition its target state and one line per
	 * edge giving the process index and the edge index counted from 1, closing each with "."; a
	 * final "." ends the trace. Entry 0 is read unconditionally, so the trace must not be empty.
	 * Closing the writer also closes the stream.
	 */
	public final void saveTrace(OutputStream outputstream)
	    throws IOException
	{
		BufferedWriter bufferedwriter = new BufferedWriter(new OutputStreamWriter(outputstream));
		bufferedwriter.write(((Transition)transitions.get(0)).getTarget().toXTRFormat());
		for (int i = 1; i < transitions.size(); i++)
		{
			bufferedwriter.write(((Transition)transitions.get(i)).getTarget().toXTRFormat());
			for (SystemEdge edge : ((Transition)transitions.get(i)).getEdges())
			{
				bufferedwriter.write(String.valueOf(edge.getProcess().getIndex()));
				bufferedwriter.write(' ');
				bufferedwriter.write(String.valueOf(edge.getIndex() + 1));
				bufferedwriter.write('\n');
			}
			bufferedwriter.write(".\n");
		}
		bufferedwriter.write(".\n");
		bufferedwriter.close();
	}
}
