/*
 * Listener type that receives a ModelChange through onChanged.
 */
package unnamed;

import java.util.EventListener;

public interface ModelChangeListener extends EventListener {
	void onChanged(final ModelChange change);
}
