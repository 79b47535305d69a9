package unnamed;

import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.Document;

/**
 * One change of a document: the commands that were executed, undone or redone.
 */
public final class ModelChange {
    public final Document document;
    public final Command[] commands;

    public ModelChange(Document document, Command[] commands) {
        this.document = document;
        this.commands = commands;
    }
}
