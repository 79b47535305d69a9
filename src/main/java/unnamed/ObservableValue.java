/*
 * Holds one value and notifies observers, passing the old value, only when an object that differs
 * by identity is set.
 */
package unnamed;

import java.util.Observable;

public final class ObservableValue extends Observable {
    public ObservableValue() {
        value = null;
    }

    public Object value;

    public final void setValue(Object o) {
        Object oldValue = value;
        if (o == value) return;
        setChanged();
        value = o;
        notifyObservers(oldValue);
    }

    public final void set(Object o) {
        setValue(o);
    }

}
