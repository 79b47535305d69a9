package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.freehep.graphics2d.VectorGraphics;

/**
 * Asks for a file and exports a drawing to it, in the vector format its extension names (EPS, PS,
 * PDF or SVG). Subclasses draw in export, through create.
 */
public abstract class ExportAction implements VectorGraphicsFactory {
    private static ResourceBundle bundle = ResourceBundle.getBundle("locale.Main");
    private static JFileChooser chooser;

    public Properties properties;
    private final VectorGraphicsExporter exporter = new VectorGraphicsExporter();

    /** Writes the drawing to file; returns false if nothing was written. */
    public abstract boolean export(File file) throws IOException;

    public final VectorGraphics create(OutputStream out, Dimension size) throws IOException {
        VectorGraphics g = exporter.create(out, size);
        if (g != null && properties != null) {
            g.setProperties(properties);
        }
        return g;
    }

    /**
     * Shows a save dialog titled title, with name as the suggested file name, and exports to the
     * file chosen; ".eps" is added to a name without a known extension.
     */
    public final void show(Component parent, String title, String name) {
        if (chooser == null) {
            chooser = new JFileChooser(new File(com.talvitec.gui.Main.currentDir));
            chooser.addChoosableFileFilter(new ExtensionFileFilter("eps,ps,pdf,svg", bundle.getString("m_exportFilter")));
        }
        chooser.setDialogTitle(title);
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), name + ".eps"));
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        if (!exporter.selectTypeForFilename(file.getName())) {
            file = new File(file.getPath() + ".eps");
            exporter.selectTypeForFilename(file.getName());
        }
        try {
            export(file);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(parent, MessageFormat.format(bundle.getString("m_exportError"), file,
                    e.getMessage()), title, JOptionPane.ERROR_MESSAGE);
        }
    }
}
