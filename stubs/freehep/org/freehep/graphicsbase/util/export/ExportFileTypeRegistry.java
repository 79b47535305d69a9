/*
 * Stand-in for FreeHEP 2.4's ExportFileTypeRegistry, whose own version refuses to run on Java 9
 * and later. It lists the export types the FreeHEP jars declare as services, skipping any that do
 * not load. Only the members ExportFileType.getExportFileTypes(String) calls are here; it is
 * compiled ahead of the FreeHEP jars on the class path.
 */
package org.freehep.graphicsbase.util.export;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

public class ExportFileTypeRegistry {
    private static ExportFileTypeRegistry instance;

    private final List<ExportFileType> types = new ArrayList<ExportFileType>();

    private ExportFileTypeRegistry(ClassLoader loader) {
        Iterator<ExportFileType> it = ServiceLoader.load(ExportFileType.class,
                loader != null ? loader : ExportFileTypeRegistry.class.getClassLoader()).iterator();
        while (true) {
            try {
                if (!it.hasNext()) {
                    break;
                }
                types.add(it.next());
            } catch (ServiceConfigurationError | LinkageError e) {
                // an entry whose class does not load is left out
            }
        }
    }

    public static synchronized ExportFileTypeRegistry getDefaultInstance(ClassLoader loader) {
        if (instance == null) {
            instance = new ExportFileTypeRegistry(loader);
        }
        return instance;
    }

    /** The types whose extensions include the given one, ignoring case. */
    public List<ExportFileType> get(String extension) {
        List<ExportFileType> result = new ArrayList<ExportFileType>();
        for (ExportFileType type : types) {
            for (String ext : type.getExtensions()) {
                if (ext.equalsIgnoreCase(extension)) {
                    result.add(type);
                    break;
                }
            }
        }
        return result;
    }
}
