package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.swing.JPanel;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.exportchooser.AbstractExportFileType;
import org.freehep.graphicsbase.util.export.ExportFileType;

public final class VectorGraphicsExporter implements VectorGraphicsFactory {
    public AbstractExportFileType exportFileType = null;
    public JPanel panel = null;

    /**
     * Attempt to choose file type based on extension. Returns true if a list of
     * matching file types was returned by the FreeHEP library.
     */
    public final boolean selectTypeForFilename(final String filename) {
        // Only the last path component is examined, so a dot in a directory name is never taken as
        // an extension.
        String fn = new File(filename).getName();
        int i = fn.lastIndexOf('.');
        if (i < 0)
            return false;

        // Try the last segment of the extension
        if (!selectFileType(fn.substring(i + 1).toLowerCase())) {
            // Try the two last segments of the extension, if more than one
            int j = fn.lastIndexOf('.', i - 1);
            if (j < 0)
                return false;
            // For "plot.svg.gz" this tries "gz", then "svg.gz", then "svg"; the first lookup that
            // finds any type wins.
            if (!selectFileType(fn.substring(j + 1, fn.length()).toLowerCase())) {
                // Try the second-to-last segment of the extension
                return selectFileType(fn.substring(j + 1, i)
                        .toLowerCase());
            }
        }

        return true;
    }

    /*
     * Returns true if a file type could be selected
     */
    private boolean selectFileType(String fileExtension) {
        List l = ExportFileType.getExportFileTypes(fileExtension);
        if (l.isEmpty()) {
            // A failed lookup also clears any type chosen earlier, so create then returns null.
            exportFileType = null;
            return false;
        }
        // When several types share the extension, the first one in the list is used.
        exportFileType = (AbstractExportFileType) l.get(0);
        return true;
    }

    public final VectorGraphics create(final OutputStream out,
            final Dimension dim) throws IOException {
        if (panel == null) panel = new JPanel();
        // Returns null until a file type has been selected, so callers must check the result.
        if (exportFileType == null) return null;
        panel.setSize(dim);
        panel.setBackground(Color.white);
        return exportFileType.getGraphics(out, panel);
    }

}
