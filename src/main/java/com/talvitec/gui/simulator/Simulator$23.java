package com.talvitec.gui.simulator;

import com.talvitec.engine.Engine;
import com.talvitec.gui.Main;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.TalvitecSystem;

import java.awt.EventQueue;
import java.util.Vector;

import org.swixml.SwingEngine;

import unnamed.TransitionUpdateTask;

public final class Simulator$23 extends Thread
{
	public final Simulator simulator;

	public Simulator$23(Simulator simulator)
	{
		super();
		this.simulator = simulator;
		new SwingEngine(this);
		// Both fields are set before start(), so the new thread sees them.
		m_pending = false;
		cannotEvaluateMessage = Simulator.getBundle().getString("s_updateThread_cannotEvaluateMessage");
		start();
	}

	@Override
	public final void run()
	{
		try
		{
			while(true)
			{
				SystemState systemstate;
				synchronized(this)
				{
					// Calls to wakeUp that arrive before the thread gets here merge into one
					// evaluation, which uses the state read at this point.
					while(!m_pending)
					{
						wait();
					}

					m_pending = false;
					systemstate = Simulator.getState(simulator);
				}
				final Engine engine = com.talvitec.gui.simulator.Simulator.getEngineContext(simulator).engine;
				// Holding the engine lock stops other users of the engine from running at the same
				// time as this query.
				synchronized(engine)
				{
					try
					{
						final Vector transitions =
							engine.getTransitions(
								(TalvitecSystem)Simulator.getSystemHolder(simulator).value,
								systemstate);
						// Results and errors are handed to the event dispatch thread through
						// invokeLater.
						EventQueue.invokeLater(
							new TransitionUpdateTask(this, systemstate, transitions));
					}
					catch(Exception ex)
					{
						EventQueue.invokeLater(
							new Runnable()
							{
								public final void run()
								{
									ex.printStackTrace();
									Main.infoError.accepts(ex.getMessage());
								}
							});
					}
				}
			}
		}
		catch(InterruptedException interruptedexception) { }
	}

	public final synchronized void wakeUp()
	{
		m_pending = true;
		notify();
	}

	public static String getCannotEvaluateMessage(Simulator$23 thread)
	{
		return thread.cannotEvaluateMessage;
	}

	private boolean m_pending;
	private final String cannotEvaluateMessage;

}
