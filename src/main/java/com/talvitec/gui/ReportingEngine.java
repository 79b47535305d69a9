/*
 * Engine that reports connection events in the verifier panel. On connect it gathers the option
 * info, version and a status line, then the Swing event thread clears the panel and shows them. On
 * disconnect a single line is added.
 */
package com.talvitec.gui;

import com.talvitec.engine.Engine;
import com.talvitec.engine.EngineException;

import java.awt.EventQueue;
import java.io.IOException;
import java.text.MessageFormat;

public final class ReportingEngine extends Engine
{
	public final SystemInspector inspector;

	public ReportingEngine(SystemInspector inspector)
	{
		this.inspector = inspector;
		super();
	}

	public final void connected() throws IOException, EngineException
	{
		// The engine is queried here, on the calling thread, so its IOException or EngineException
		// reaches the caller. The Runnable below only touches the panel.
		final String optionsInfo = getOptionsInfo();
		final String version = getVersion();
		// For a remote connection, the host is format argument 0 and the port argument 1. A local
		// connection uses the plain si_connectLocal text.
		final String status = stub.isRemoteConnection() ? MessageFormat.format(SystemInspector.getResources().getString("si_connectRemote"), new Object[] {
			stub.getServerHost(), Integer.valueOf(stub.getConnectedPort())
		}) : SystemInspector.getResources().getString("si_connectLocal");
		EventQueue.invokeLater(new Runnable()
		{
			public final void run()
			{
				// Clearing first leaves the status line above the version in the panel.
				SystemInspector.getVerifierPanel(inspector).clear();
				SystemInspector.getVerifierPanel(inspector).addLine(status);
				SystemInspector.getVerifierPanel(inspector).addLine(version);
				SystemInspector.getVerifierPanel(inspector).setOptions(optionsInfo);
			}
		});
	}

	public final void disconnected()
	{
		EventQueue.invokeLater(new Runnable()
		{
			public final void run()
			{
				SystemInspector.getVerifierPanel(inspector).addLine(SystemInspector.getResources().getString("si_disconnected"));
			}
		});
	}
}
