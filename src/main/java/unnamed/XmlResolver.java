package unnamed;

import java.io.ByteArrayInputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Answers every external entity (such as the model files' DTD) with an empty stream, so reading a
 * model never touches the network.
 */
public final class XmlResolver implements EntityResolver {
    public InputSource resolveEntity(String publicId, String systemId) {
        InputSource source = new InputSource(new ByteArrayInputStream(new byte[0]));
        source.setSystemId(systemId);
        return source;
    }
}
