package unnamed;

import java.io.File;

/**
 * Convenience class for file name filtering.
 */
public final class ExtensionFileFilter extends javax.swing.filechooser.FileFilter {
    /**
     * Create a FileFilter that accepts a comma-separated list
     * of extensions.
     *
     * @param extensions comma-separated list of extension strings
     * @param description text that can be used to describe the
     *                    category of files that this filter accepts.
     */
    public ExtensionFileFilter(String extensions, String description) {
        this.extensions = extensions;
        this.description = description;
    }

    /**
     * Check if a file should be accepted.
     *
     * @param file the file to check.
     * @return true if file is a directory or its name matches
     * one of the extensions for this filter.
     */
    @Override
    public final boolean accept(File file) {
        // Directories are always accepted, so the chooser can still navigate into them.
        if (file.isDirectory()) return true;
        else return matchesExtension(file.getName());
    }

    /**
     * Check if filename matches any of the allowed extensions.
     *
     * @param filename the filename to check.
     * @return true if filename matches any one of the extensions
     * for this filter.
     */
    public final boolean matchesExtension(final String filename) {
        // An empty extension list accepts every file.
        if (extensions.length() == 0) return true;
        // Only the file name is lowercased, so extensions must be given in lowercase: with "PNG",
        // "a.png" never matches.
        String fn = filename.toLowerCase();
        // The parts are not trimmed: with "svg, png" the second entry is " png". Multi-part
        // entries such as "tar.gz" work through endsWith.
        for (String s : extensions.split(",")) {
            if (fn.endsWith("." + s))
                return true;
        }
        return false;
    }

    /**
     * Return a description of the filter.
     *
     * @return a description of the file types accepted by this filter.
     */
    @Override
    public final String getDescription() {
        return description;
    }

    // PRIVATES
    private String extensions;
    private String description;
}
