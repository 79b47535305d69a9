/*
 * Passes lane, kind and name to PropertyBase with -1 as the last argument. getTranslatedValue runs
 * the base class's result through the Translator given at construction, and getChoices returns
 * null.
 */
package unnamed;

import com.talvitec.model.core2.Property;
import com.talvitec.model.system.Translator;

import java.util.Vector;

    /**
     * Property whose value is passed through a translator and
     * which offers no choices.
     */
    public final class TranslatedProperty extends PropertyBase {
        private Translator translator;

        public TranslatedProperty(int lane, String kind, String name, Translator translator) {
            super(lane, kind, name, -1);
            this.translator = translator;
        }

        @Override
        public final String getTranslatedValue(Property prop) {
            return translator.translate(super.getTranslatedValue(prop));
        }

        @Override
        public final Vector getChoices(Property prop) {
            return null;
        }
    }
