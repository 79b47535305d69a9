package com.talvitec.gui;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.PrototypeDocument;
import com.talvitec.model.core2.Template;
import com.talvitec.model.io2.XMLReader;
import com.talvitec.model.system.EmptyTranslator;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.SplashScreen;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.freehep.graphicsio.ps.PSGraphics2D;
import org.swixml.SwingEngine;

import unnamed.SplashWindow;
import unnamed.TemplateView;
import unnamed.VectorGraphicsExporter;
import unnamed.ConfirmDialogHandler;
import unnamed.MessageDialogHandler;
import unnamed.XmlResolver;

/**
 * Main is the main application class. It parses the command line and either
 * exports templates in batch mode or starts the system inspector.
 * 
 */
public class Main {
	public static final String DEFAULT_NEW_SYSTEM = "com/talvitec/resource/default.xml";
	public static final String DEFAULT_OPTIONS = "com/talvitec/resource/options.xml";
	
	public static String engineName;
	public static int serverPort = 2350;
	public static String serverHost = "localhost";
	public static String enginePath;
	public static String webBrowser;
	public static String currentDir = System.getProperty("user.dir");
	public static boolean serverOnly = false;
	public static boolean nativeOnly = false;
	public static float defaultEditorZoom = 1.0f;
	public static float defaultSimulatorZoom = 0.75f;
	public static String exportTemplate = null;
	public static String exportFile = null;
	public static boolean showSplash = true;
	
	// Global error dialog handlers
	public static MessageDialogHandler warning; 		// Warning dialog handler
	public static ConfirmDialogHandler choiceError;	    // Confirm dialog handler
	public static MessageDialogHandler infoError;		// Information dialog handler
	public static MessageDialogHandler internalError;	// Internal error dialog handler

	private static SystemInspector inspector;
	private static SplashWindow splash;
	public static boolean antialias = true;

	/** Resource bundle for talvitec.properties. */
	private static ResourceBundle talvitecResources = ResourceBundle.getBundle("com.talvitec.resource.talvitec");
	private static ResourceBundle messages = ResourceBundle.getBundle("locale.Main");
	
	static {
		// Suppress anything printed to standard output during initialization
		PrintStream stdout = System.out;
		// Anything SwingEngine's constructor prints is discarded; the real standard output is
		// restored right after, so later messages still appear.
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		new SwingEngine();
		System.setOut(stdout);
	}

	/**
	 * Main entry point for TALVITEC.
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		// tool tips should stay for 100 seconds instead of the default 4 sec
		// The delay is in milliseconds: 100000 ms is 100 seconds.
		ToolTipManager.sharedInstance().setDismissDelay(100000);

		// Check java version
		String javaVersion = System.getProperty("java.version");
		// This is a lexicographic string comparison, so for example "1.4.2" sorts before "1.5" and
		// triggers the exit.
		if (javaVersion.compareTo("1.5") < 0) {
			System.err.println(MessageFormat.format(messages.getString("m_versionError"), "1.5"));
			System.exit(1);
		}

		// Decide which OS to execute in and locate the engine server
		final String installDir = findInstallDir();
		String os = System.getProperty("os.name");
		if (os.equals("Linux")) {
			engineName = "server";
			// Engine paths end with a separator, matching what --enginePath is normalised to, so
			// the engine name can be appended directly.
			enginePath = installDir + "/bin-Linux/";
			webBrowser = "netscape";
		} else if (os.equals("SunOS") || os.equals("Solaris")) {
			engineName = "server";
			enginePath = installDir + "/bin-SunOS/";
			webBrowser = "netscape";
		} else { // Win32
			engineName = "server.exe";
			enginePath = installDir + "\\bin-Win32\\";
			if (os.indexOf("95") >= 0) 
				webBrowser = "start";
			else if (os.indexOf("NT") >= 0)
				webBrowser = "iexplore.exe";
			else {
				webBrowser = "explorer.exe";
			}
			// If the Windows look and feel cannot be loaded, the default look and feel stays in
			// place.
			try {
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			} catch (Exception e) {
			}
		}
		
		// The resolver is installed before any model is read, so batch export uses it too.
		XMLReader.setXMLResolver(new XmlResolver());
					
		// Read parameters
		final URL modelUrl = parseModelUrl(args);
		
		// Batch mode ends with System.exit on every path, so the exception handler, splash and GUI
		// below are never set up.
		if (exportTemplate != null) { // Batch mode
			if (modelUrl == null) {
				System.err.println(messages.getString("m_provideSpecError"));
				System.exit(1);
			}
			if (exportFile == null) {
				System.err.println(messages.getString("m_provideExportFilename"));
				System.exit(1);	
			}
			try {					
				Document doc = new PrototypeDocument().load(modelUrl);
				// The template name "system" exports every template in the document, one file
				// each.
				if ("system".equals(exportTemplate)) { // export system
					File file = new File(exportFile).getAbsoluteFile();
					String dir = file.getParent();
					// The extension comes from the first dot in the file name, or ".eps" if there
					// is none. For example, "out.pdf" with templates P and Q writes P.pdf and
					// Q.pdf in the same directory.
					int index = file.getName().indexOf('.');
					String postfix = index < 0 ? ".eps" : file.getName().substring(index);
					// Every top-level node of the document is cast to Template.
					for (Template t = (Template)doc.getFirst(); t != null; t = (Template)t.getNext()) {
						String name = (String)t.getPropertyValue("name");
						exportToFile(t, new File(dir, name+postfix).getPath());
					}			
				} else { // export template
					Template templ = doc.getTemplate(exportTemplate);
					if (templ == null) {
						System.err.println(MessageFormat.format(messages.getString("m_templateNotFoundError"), exportTemplate));
						System.exit(1);
					}
					exportToFile(templ, exportFile);
				}
			} catch(Exception e) {
				e.printStackTrace();
				System.err.println(e.getMessage());
				System.exit(1);
			}
			System.exit(0);
		}
		
		// Headless and missing-class errors exit because no dialog can be shown. Other errors are
		// reported on the event thread through internalError, which exists only once
		// startApplication has run.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public final void uncaughtException(Thread thread, final Throwable exception) {
				exception.printStackTrace();
				if (exception instanceof HeadlessException || exception instanceof NoClassDefFoundError) {
					System.exit(1);
				} else {
					SwingUtilities.invokeLater(new Runnable() {
						public final void run() {
							internalError.reportException(exception, "");
						}
					});
				}
			}
		});		
		
		// Show the splash screen
		if (javaVersion.compareTo("1.6") >= 0) { 
			// Java 6 - using Java SplashScreen API 
			SplashScreen s = SplashScreen.getSplashScreen();
			// getSplashScreen returns null when no splash image was configured at JVM launch.
			if (s != null && s.isVisible()) {
				String version = getVersionString() + ".";
				/* Draw version */
				Graphics2D g = s.createGraphics();
				Rectangle b = s.getBounds();
				FontMetrics metrics = g.getFontMetrics();
				// Centres the text horizontally and puts its descenders on the bottom pixel row.
				g.drawString(version, ((int)b.getWidth() - metrics.stringWidth(version)) / 2, (int)b.getHeight() - 1 - metrics.getDescent());
				s.update();
			}
		} else if (showSplash) {
			// Java 5 - use own splash screen implementation
			URL imageURL = getResourceUrl("logoImage");
			ImageIcon logo = (imageURL == null ? null : new ImageIcon(imageURL));
			
			// Actually draw the splash
			Object awaitSplashInitializationLock = new Object();
			// The lock is local and never shared, so no notify can arrive. The wait is a fixed
			// pause of up to 500 ms that lets the splash paint.
			synchronized(awaitSplashInitializationLock) {
				splash = new SplashWindow(logo, getVersionString() + ".");
				splash.prepare();
				splash.setVisible(true);
				try {
					awaitSplashInitializationLock.wait(500);		
				} catch (InterruptedException e) { }
			}
		}
		
		// The inspector and its dialogs are created on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				start(modelUrl);
			}
		});
	}

	/**
	 * The handlers need the inspector as their parent, and infoError must exist before the load
	 * below, whose catch uses it.
	 */
	private static void startApplication(URL url) {
		// Create a new inspector
		try {
			inspector = new SystemInspector();
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(),
				messages.getString("m_error"), JOptionPane.INFORMATION_MESSAGE);
			System.exit(1);
		}

		// Create error handlers
		warning = new MessageDialogHandler(inspector, messages.getString("m_warning"));
		choiceError = new ConfirmDialogHandler(inspector, messages.getString("m_choose"));
		infoError = new MessageDialogHandler(inspector, messages.getString("m_error"));
		internalError = new MessageDialogHandler(inspector, messages.getString("m_internalError"));

		// The splash is removed only after the inspector has been built.
		if(splash != null){
			splash.setVisible(false);
			splash.dispose();
		}
                    
		// Load file or new system
		try {
			if (url != null) {
				inspector.openSystem(url);
			} else {
				inspector.newSystem();
			}
		} catch (IOException e) {
			// If loading fails, an empty system is opened first and the error is shown over it.
			inspector.newSystem();
			infoError.accepts(e.getMessage());
		}
	}

	/**
	 * Locates the install directory of TALVITEC for retrieval of binaries
	 */
	public static String findInstallDir() {
		String classPath = System.getProperty("java.class.path");
		// Returns the directory of the first class path entry containing "talvitec.jar", or "." if
		// there is none.
		for (String name : classPath.split(File.pathSeparator)) {
			if (name.indexOf("talvitec.jar") > -1) {
				String dir = new File(name).getParent();
				// getParent is null for a bare file name such as "talvitec.jar".
				if (dir == null) { // just talvitec.jar
					dir = ".";
				}
				return dir;
			}
		}
		return ".";
	}
	
	/**
	 * Parse the command line arguments, setting static variables appropriately.
	 * Returns the URL of the model to open (or null).
	 * @param args the command line arguments
	 * @return The URL of the model to open.
	 */
	private static URL parseModelUrl(String[] args) {
		int pos = 0;
		// Leading arguments starting with '-' are options. handleOption returns how many values it
		// consumed, so "--serverPort 2351 m.xml" moves pos from 0 to 2.
		while (pos < args.length && args[pos].charAt(0) == '-') {
			pos += handleOption(args, pos) + 1;
		}
		// At most one non-option argument, the model, is accepted.
		if (pos + 1 < args.length) { 
			System.err.println(MessageFormat.format(messages.getString("m_invalidArgument"), 
				args[pos + 1]));
			printUsageAndExit();
		}
		URL modelURL = null;
		if (pos < args.length) {
			try {
				modelURL = new URL(args[pos]);
			} catch (MalformedURLException e) {
				try {
					// Text that is not a URL is treated as a file path, e.g. "m.xml" becomes
					// "file:m.xml", relative to the working directory.
					modelURL = new URL("file:" + args[pos]);
				} catch (MalformedURLException f) {
					System.err.println(f.getMessage());
					System.exit(1);
				}
			}
		}
		return modelURL;
	}

	private static void printUsageAndExit() {
		System.out.println(messages.getString("m_usage"));
		System.exit(1);
	}

	/**
	 * Returns a copy of {@code path} with a trailing file separator character
	 * appended, if {@code path} doesn't already have a trailing separator
	 * character.
	 *
	 * @param path
	 *            A relative or absolute file path.
	 *
	 * @return The given path, possibly with a trailing file separator.
	 */
	private static String withTrailingSeparator(String path) {
		String separator = System.getProperty("file.separator");
		// The result is unchanged if the path already ends with the separator.
		return path.endsWith(separator) ? path : path + separator;
	}

	private static void exitWithUsage(String message) {
		System.out.println(message);
		printUsageAndExit();
	}

	/**
	 * Returns the number of values after args[pos] that this option consumed; the caller adds one
	 * for the option itself.
	 */
	private static int handleOption(String[] args, int pos) {
		if ("--antialias".equals(args[pos])) {
			antialias = true;
			return 0;
		} else if ("--no-antialias".equals(args[pos])) {
			antialias = false;
			return 0;
		} else if ("--engineName".equals(args[pos])) {
			++pos;
			// A missing value prints usage and exits with status 1.
			if (args.length <= pos || args[pos] == null) {
				exitWithUsage(messages.getString("m_handleOption_missingValueEngineName"));
			}
			engineName = args[pos];
			return 1;
		} else if ("--enginePath".equals(args[pos])) {
			++pos;
			if (args.length <= pos || args[pos] == null) {
				exitWithUsage(messages.getString("m_handleOption_missingValueEnginePath"));
			}
			enginePath = withTrailingSeparator(args[pos]);
			return 1;
		} else if ("--serverPort".equals(args[pos])) {
			++pos;
			if (args.length <= pos	|| args[pos] == null) {
				exitWithUsage(messages.getString("m_handleOption_missingValueServerPort"));
			}
			// A non-numeric port throws NumberFormatException out of argument parsing.
			serverPort = Integer.parseInt(args[pos]);
			return 1;
		} else if ("--serverHost".equals(args[pos])) {
			++pos;
			if (args.length <= pos || args[pos] == null) {
				exitWithUsage(messages.getString("m_handleOption_missingValueServerHost"));
			}
			serverHost = args[pos];
			return 1;
		} else if ("--native".equals(args[pos])) {
			nativeOnly = true;
			return 0;
		} else if ("--server-only".equals(args[pos])) {
			serverOnly = true;
			return 0;
		} else if ("--no-splash".equals(args[pos])) {
			showSplash = false;
			return 0;
		} else if ("--export".equals(args[pos])) {
			// --export takes two values, the template name and the output file, and consumes both
			// on success.
			showSplash = false; // no splash in batch mode
			++pos; // parse template name
			if (args.length >= pos+1 && args[pos] != null && args[pos].length() > 0) {
				exportTemplate = args[pos];
				++pos; // parse file name
				if (pos < args.length && args[pos] != null && args[pos].length() > 0) {
					exportFile = args[pos];
					return 2;
				}
			}
			System.out.println(messages.getString("m_handleOption_illegalValueExport"));
		} else if ("--help".equals(args[pos])) {
			printUsageAndExit();
			return 0;
		} else {
			exitWithUsage(MessageFormat.format(
					messages.getString("m_handleOption_unknownOption"), 
					args[pos]));
		}
		return 1;
	}

	/**
	 * Convenient method to display messages.
	 */
	public static void showInfoDialog(String message) {
		JOptionPane.showMessageDialog(null, message,
				messages.getString("m_showInfo_userInformation"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Retrieves the string from the resource bundle with the given name. If no
	 * string exists with the given name an error occurs.
	 * 
	 * @param name
	 *            resource name for the string.
	 * @return the corresponding string.
	 */
	public static String getTalvitecString(String name) {
		return talvitecResources.getString(name);
	}

	/**
	 * Retrieves the URL from the resource bundle with the given name. If no
	 * string exists with the given name an error occurs.
	 * 
	 * @param name
	 *            resource name for the string.
	 * @return the corresponding URL, or null if the resource is not found.
	 */
	public static URL getResourceUrl(String name) {
		String value = getTalvitecString(name);
		if (value != null) {
			return ClassLoader.getSystemResource(value);
		} else {
			return null;
		}
	}

	/**
	 * Displays a message dialog from elements in the resource bundle.
	 * <p>
	 * The message location in the parent component's frame is centered. The
	 * localized title and message is retrieved by the given base name. The
	 * message and title is generated by extending the base name with .Title for
	 * the title and .Message for the message.
	 * 
	 * @param parentComponent
	 *            the parent component for the dialog, e.g. a window.
	 * @param basename
	 *            the base name for the message and title.
	 * @param messageType
	 *            the message type (JOptionPane.XX_MESSAGE)
	 */
	public static void showLocalizedMessage(JFrame parentComponent, String basename, int messageType) {
		JOptionPane.showMessageDialog(parentComponent, 
			getTalvitecString(basename + ".Message"),
			getTalvitecString(basename + ".Title"), messageType);
	}

	
	/**
	 * Returns a version string starting with the product name (e.g. TALVITEC).
	 */
	public static String getVersionString() {
		// Produces "TALVITEC <release.version>, <release.date>".
		return "TALVITEC " + getTalvitecString("release.version") + ", "
				+ getTalvitecString("release.date");
	}

	public static void exportToFile(Template t, String filename) throws IOException {
		FileOutputStream out = new FileOutputStream(filename);
		EmptyTranslator trans = new EmptyTranslator();
		Properties properties = new Properties();
		properties.setProperty(PSGraphics2D.ORIENTATION, "Portrait");
		properties.setProperty(PSGraphics2D.FOR, System.getProperty("user.name"));
		properties.setProperty(PSGraphics2D.TITLE, (String)t.getPropertyValue("name"));
		VectorGraphicsExporter export = new VectorGraphicsExporter();
		// The output format is chosen from the file name's extension; an unsupported one exits
		// with status 1.
		if (!export.selectTypeForFilename(filename)) {
			System.err.println(MessageFormat.format(messages.getString("m_handleOption_formatNotSupported"), filename));
			System.exit(1);
		}
		TemplateView.exportTemplate(t, out, export, properties, trans);
	}

	public static void start(URL url) {
		startApplication(url);
	}
}
