/*
 * Runs an engine task against the inspector's engine on the calling thread, and passes any failure
 * to EngineTask.showError on the event dispatch thread.
 */
package com.talvitec.gui;

import java.awt.EventQueue;

import unnamed.EngineTask;

public final class EngineTaskRunner implements Runnable
{
	public final SystemInspector inspector;
	public final EngineTask task;

	public EngineTaskRunner(SystemInspector inspector, EngineTask task)
	{
		this.inspector = inspector;
		this.task = task;
	}

	public final void run()
	{
		try
		{
			// Catches Throwable, so errors and runtime exceptions are reported too, not only
			// checked ones.
			task.execute(SystemInspector.getEngine(inspector));
		}
		catch(final Throwable e)
		{
			// report the failure on the event dispatch thread
			EventQueue.invokeLater(new Runnable()
			{
				public final void run()
				{
					EngineTask.showError(e);
				}
			});
		}
	}
}
