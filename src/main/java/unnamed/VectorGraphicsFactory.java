/*
 * Creates a VectorGraphics that draws to the given stream at the given size.
 */
package unnamed;

import java.awt.Dimension;
import java.io.IOException;
import java.io.OutputStream;

import org.freehep.graphics2d.VectorGraphics;

public interface VectorGraphicsFactory {
    VectorGraphics create(final OutputStream out, final Dimension size) throws IOException;
}
