package com.talvitec.gui.verifier;

import com.talvitec.engine.Engine;
import com.talvitec.engine.EngineException;
import com.talvitec.engine.QueryFeedback;
import com.talvitec.gui.SystemInspector;
import com.talvitec.gui.simulator.Simulator;
import com.talvitec.model.core2.Document;
import com.talvitec.model.system.TalvitecSystem;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import org.swixml.SwingEngine;

import unnamed.StackBar;
import unnamed.EngineTask;
import unnamed.DocumentPair;

public class Verification extends EngineTask implements QueryFeedback {
    /**
     * Message texts and formats come from the "locale.Verifier" bundle, loaded once per class; a
     * missing key fails class loading.
     */
    private static ResourceBundle locale =
        ResourceBundle.getBundle("locale.Verifier");
    private static final String vd_loadLabel =
        locale.getString("vd_pwlistLoad");

    private static final String vd_cpuLabel = locale.getString("vd_cpuLabel");
    private static final String vd_memLabel = locale.getString("vd_memLabel");
    private static final String vd_swapLabel =
        locale.getString("vd_swapLabel");

    public Simulator simulator;
    public Verifier verifier;
    public Vector properties;
    public JDialog dialog;
    public SystemInspector inspector;

    private JLabel note;
    private JProgressBar progress;
    private JLabel pwlistload, cpulabel, memlabel, swaplabel;
    private StackBar cpuload, memload, swapload;

    private JCheckBox cancelif;

    private boolean firstprogress = true;

    /**
     * The start values are the baseline taken on the first progress report of a run, and the old
     * values are from the most recent report; CPU deltas and the totals in reportUsage are
     * computed from them.
     */
    private int startuser, startsys, olduser, oldsys, starttime, oldtime;
    /**
     * Peak of the vmtotal and vmavail figures seen since the baseline; setProgress resets both to
     * zero when it takes a new baseline.
     */
    private int vmpeak, rsspeak;

    private Timer timer;
    /**
     * Trace loading position stored by setCurrent and shown by the timer, so the progress bar
     * updates at most once per second no matter how often setCurrent is called.
     */
    private int current;
    private Document document;

    /**
     * The JLabel, JProgressBar, StackBar and JCheckBox fields start out null and are filled by the
     * SwingEngine render from matching ids in the dialog XML, so the code after the render depends
     * on those ids existing.
     */
    public Verification(SystemInspector inspector, Vector properties, Document doc) {
        this.inspector = inspector;
        verifier = inspector.verifier;
        simulator = inspector.simulator;
        this.properties = properties;
        document = doc;
        try {
            SwingEngine util = new SwingEngine(this);
            util.getTaglib().registerTag("stackbar", StackBar.class);
            JOptionPane pane = new JOptionPane(
                    util.render("xml/VerificationDialog.xml"),
                    JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION,
                    null, new String[] { locale.getString("v_cancel") });
            dialog = pane.createDialog(inspector,
                    locale.getString("vd_title"));
            // JOptionPane sets "value" when its single Cancel option is pressed or the dialog
            // window is closed, so either action stops the engine and prints the resource usage so
            // far.
            pane.addPropertyChangeListener(new PropertyChangeListener() {
                public final void propertyChange(PropertyChangeEvent e) {
                    if (e.getPropertyName().equals("value")
                            || e.getPropertyName().equals("inputValue")) {
                        inspector.engine.cancel();
                        verifier.print(
                                locale.getString("v_killing") + '\n');
                        reportUsage();
                    }
                }
            });
        } catch (Exception ex) {
            // Any rendering or XML failure is rethrown unchecked, so no Verification is built
            // without its widgets.
            throw new RuntimeException(ex);
        }

        pwlistload
                .setText(MessageFormat.format(vd_loadLabel, new Object[] { new Integer(0) }));
        cpulabel.setText(MessageFormat.format(vd_cpuLabel, new Object[] {
                new Integer(0), new Integer(0), new Integer(0) }));
        memlabel.setText(MessageFormat.format(vd_memLabel, new Object[] {
                new Integer(0), new Integer(0), new Integer(0) }));
        swaplabel.setText(MessageFormat.format(vd_swapLabel, new Object[] {
                new Integer(0), new Integer(0) }));
        // The CPU bar gets two segments on a 0..100 scale, which setProgress fills with user and
        // system percentages; the second is drawn dark red.
        cpuload.setSegments(new int[2]);
        cpuload.setMaximum(100);
        cpuload.setColor(1, Color.red.darker());
        timer = new Timer(1000, new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                progress.setValue(current);
            }
        });
    }

    /**
     * Properties are checked one at a time in list order, each with a blocking engine.query that
     * receives this object as its QueryFeedback. The dialog updates are queued on the event thread
     * before and after each query, so the dialog names a property before its result is printed.
     */
    @Override
    public final void execute(Engine engine) throws EngineException,
            IOException, InterruptedException {
        try {
            TalvitecSystem system = document != null ? inspector
                    .getSystem(document) : inspector.getSystem();
            // Without a system nothing is queried, but the finally block still stops the timer and
            // hides the dialog.
            if (system == null)
                return;
            String options = verifier.options.getOptionsString();
            for (int i = 0; i < properties.size(); i++) {
                final int index = i;
                final DocumentPair pair = (DocumentPair) properties.get(i);
                EventQueue.invokeLater(new Runnable() {
                    public final void run() {
                        startProperty(index);
                    }
                });
                final char result = engine.query(system, options, pair
                        .getFormulaCompact(), this);
                EventQueue.invokeLater(new Runnable() {
                    public final void run() {
                        reportResult(pair, result);
                    }
                });
            }
        } finally {
            // Runs on normal completion, early return and any exception, so the dialog never stays
            // open after the task ends.
            timer.stop();
            EventQueue.invokeLater(new Runnable() {
                public final void run() {
                    hideDialog();
                }
            });
        }
    }

    /**
     * With setModal(true), setVisible blocks until hideDialog or the Cancel handler closes the
     * dialog. Clearing the field afterwards makes later hideDialog calls skip the hide.
     */
    public final void showDialog() {
        dialog.setModal(true);
        dialog.setVisible(true);
        dialog.dispose();
        dialog = null;
    }

    public final void hideDialog() {
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (dialog != null) {
            dialog.setVisible(false);
        }
    }

    private void startProperty(int index) {
        DocumentPair pair = (DocumentPair) properties.get(index);
        verifier.print(pair.getFormulaCompact());
        // Marks the pair with code 4, the same value used for an abort or unknown result, until
        // reportResult replaces it.
        pair.result = 4;
        note.setText(MessageFormat.format(locale.getString("vd_propertyNo"),
                new Object[] { new Integer(index + 1),
                        new Integer(properties.size()) }));
        progress.setMaximum(properties.size());
        progress.setValue(index);
    }

    private void reportUsage() {
        // CPU and elapsed figures are divided by 1000 for printing, e.g. olduser 4500 against
        // startuser 2000 prints 2.5.
        double use = (olduser - startuser);
        double sys = (oldsys - startsys);
        double all = (oldtime - starttime);
        verifier.print(MessageFormat.format(locale.getString("vd_timeused"),
                new Object[] { new Double(use / 1000),
                        new Double(sys / 1000), new Double(all / 1000) }));
        verifier.print(MessageFormat.format(locale.getString("vd_memused"),
                new Object[] { new Integer(rsspeak),
                        new Integer(vmpeak) }));
    }

    private void reportResult(DocumentPair pair, char result) {
        // result codes: T→1, F→2, M→3, N→5. E and any other character give 4.
        int state = 4;
        reportUsage();

        switch (result) {
        case 'T':
            verifier.print(locale.getString("v_propertySatisfied"));
            state = 1;
            break;
        case 'F':
            verifier.print(locale.getString("v_propertyNotSatisfied"));
            state = 2;
            break;
        case 'M':
            verifier.print(locale.getString("v_propertyMaybeSatisfied"));
            state = 3;
            break;
        case 'N':
            verifier.print(locale.getString("v_propertyMaybeNotSatisfied"));
            state = 5;
            break;
        case 'E':
            verifier.print(locale.getString("v_abortMessage"));
            state = 4;
            break;
        }
        pair.result = state;
    }

    public void setSystemInfo(int ncpu, int memmax, int swapmax) {
        // The memory bar has three segments (vmavail, computed free, vmtmp) scaled to memmax, and
        // the swap bar has two scaled to swapmax.
        memload.setSegments(new int[3]);
        memload.setMaximum(memmax);
        swapload.setSegments(new int[2]);
        swapload.setMaximum(swapmax);
    }

    /**
     * Setting firstprogress makes the next setProgress call take a fresh baseline and clear the
     * peaks.
     */
    public void setProgressAvail(boolean b) {
        firstprogress = true;

        pwlistload.setVisible(b);
        cpuload.setVisible(b);
        cpulabel.setVisible(b);
        memload.setVisible(b);
        memlabel.setVisible(b);
        swapload.setVisible(b);
        swaplabel.setVisible(b);
        cancelif.setVisible(b);

        // Packing resizes the dialog to fit the widgets just shown or hidden.
        dialog.pack();
    }

    public void setProgress(int pwlistnum, int vmtotal, int vmavail,
            int vmtmp, int swapfree, int swaptotal, int swaptmp, int user,
            int sys, int time) {
        // The first report after construction or setProgressAvail becomes the baseline that later
        // totals are measured from.
        if (firstprogress) {
            startuser = user;
            startsys = sys;
            starttime = time;
            firstprogress = false;
            vmpeak = 0;
            rsspeak = 0;
        }

        pwlistload
                .setText(MessageFormat.format(vd_loadLabel, new Object[] { new Integer(pwlistnum) }));

        // Requiring time to have advanced avoids dividing by zero and skips reports that arrive
        // out of order. Example: user rising from 3000 to 3500 while time goes from 10000 to 11000
        // gives a user segment of 100*500/1000 = 50.
        if (time > oldtime) {
            cpuload.setValue(0, (100 * (user - olduser))
                    / (time - oldtime));
            cpuload.setValue(1, (100 * (sys - oldsys)) / (time - oldtime));

            cpulabel.setText(MessageFormat.format(vd_cpuLabel, new Object[] {
                    new Integer((user - startuser) / 1000),
                    new Integer((sys - startsys) / 1000),
                    new Integer((time - starttime) / 1000) }));
        }

        // These values are stored even when the bars were not updated, so the next delta is
        // measured from this report.
        olduser = user;
        oldsys = sys;
        oldtime = time;

        if (vmpeak < vmtotal)
            vmpeak = vmtotal;
        if (rsspeak < vmavail)
            rsspeak = vmavail;
        // Free memory is what remains of memmax after vmavail, vmtmp and swapfree; it goes
        // negative if the reported figures exceed memmax.
        int free = (memload.getMaximum() - vmavail - vmtmp - swapfree);

        memload.setValue(0, vmavail);
        memload.setValue(1, free);
        memload.setValue(2, vmtmp);
        // Shifting right by 10 divides by 1024 and rounds down, e.g. vmavail 5000 shows as 4.
        memlabel.setText(MessageFormat.format(vd_memLabel, new Object[] {
                new Integer(vmavail >> 10), new Integer(free >> 10),
                new Integer(vmtmp >> 10) }));

        free = swapload.getMaximum() - swaptotal - swaptmp;
        swapload.setValue(0, swaptotal);
        swapload.setValue(1, free);
        swaplabel.setText(MessageFormat.format(vd_swapLabel, new Object[] {
                new Integer(swaptotal >> 10), new Integer(free >> 10) }));

        // When the checkbox is ticked, a vmtotal above the memory bar maximum cancels the engine
        // the same way the Cancel button does.
        if (cancelif.isSelected() && vmtotal > memload.getMaximum()) {
            inspector.engine.cancel();
            verifier.print(locale.getString("v_killing") + '\n');
            reportUsage();
        }

        dialog.repaint();
    }

    /**
     * Switches the dialog to trace loading. The bar's maximum and the note are set on the event
     * thread, while current is reset and the once-per-second timer starts right away.
     */
    public void setLength(final int length) {
        EventQueue.invokeLater(new Runnable() {
            public final void run() {
                progress.setMaximum(length);
                note.setText(locale.getString("v_loadingTrace"));
            }
        });
        current = 0;
        timer.start();
    }

    /**
     * Only stores the value; the timer started by setLength copies it to the progress bar.
     */
    public void setCurrent(int cur) {
        current = cur;
    }

    public void setTrace(char result, final Vector trace, final int index) {
        // The timer is stopped before the null check, so loading progress stops updating even when
        // there is no trace.
        timer.stop();
        if (trace == null)
            return;
        try {
            // invokeAndWait blocks the calling thread until the user has answered the confirm
            // dialog and any trace has been passed to the simulator. The inspector is enabled
            // first so the confirm dialog can be shown over it.
            EventQueue.invokeAndWait(new Runnable() {
                public final void run() {
                    inspector.setEnabled(true);
                    int opt = JOptionPane.showConfirmDialog(inspector,
                            locale.getString("v_loadWarning"), locale
                                    .getString("v_loadWarningTitle"),
                            JOptionPane.YES_NO_OPTION);
                    if (opt == JOptionPane.YES_OPTION) {
                        simulator.loadTrace(trace, index);
                    }
                }
            });
        } catch (Exception e) {
        }
    }
}
