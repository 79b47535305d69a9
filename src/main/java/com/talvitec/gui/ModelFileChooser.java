package com.talvitec.gui;

import com.talvitec.model.io2.XMLWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import unnamed.ExtensionFileFilter;
import unnamed.TextUtil;

/**
 * Chooses model files to open, and saves the inspector's document: under the file it came from, or
 * under a name asked for the first time, with ".xml" added.
 */
public class ModelFileChooser {
    private final SystemInspector inspector;
    private final JFileChooser chooser = new JFileChooser(new File(Main.currentDir));
    private final FileFilter xmlFilter;
    private File file;
    private boolean saved;

    public ModelFileChooser(SystemInspector inspector) {
        this.inspector = inspector;
        xmlFilter = new ExtensionFileFilter("xml", SystemInspector.getResources().getString("si_xmlFiles"));
        chooser.addChoosableFileFilter(xmlFilter);
    }

    public void setFilter(FileFilter filter) {
        chooser.setFileFilter(filter == null ? xmlFilter : filter);
    }

    public boolean showOpenDialog(String title) {
        chooser.setDialogTitle(title);
        return chooser.showOpenDialog(inspector) == JFileChooser.APPROVE_OPTION;
    }

    public String getPath() {
        return chooser.getSelectedFile().getPath();
    }

    /** The file the document is saved to; null for a new system. */
    public void setFile(File f) {
        file = f;
    }

    public File getFile() {
        return file;
    }

    /** Saves the document; returns false if no file was chosen or writing failed. */
    public boolean save() {
        saved = false;
        File f = file;
        if (f == null) {
            chooser.setDialogTitle(SystemInspector.getResources().getString("si_saveSystem"));
            chooser.setFileFilter(xmlFilter);
            if (chooser.showSaveDialog(inspector) != JFileChooser.APPROVE_OPTION) {
                return false;
            }
            String path = chooser.getSelectedFile().getPath();
            f = new File(TextUtil.endsWithIgnoreCase(path, ".xml") ? path : path + ".xml");
        }
        try {
            write(f);
            // kept only once written, so a failed first save asks for a name again
            file = f;
            saved = true;
            return true;
        } catch (IOException e) {
            Main.infoError.accepts(e.getMessage());
            return false;
        }
    }

    /** Whether the last save wrote the file. */
    public boolean isSaved() {
        return saved;
    }

    private void write(File f) throws IOException {
        SystemInspector.getEditor(inspector).commit();
        inspector.verifier.storeQueries();
        OutputStream out = new FileOutputStream(f);
        try {
            new XMLWriter(out).write(SystemInspector.getDocument(inspector));
        } finally {
            out.close();
        }
    }
}
