package unnamed;

import com.talvitec.model.system.Transition;

/** Hears the steps added to and removed from a trace. */
public interface TraceObserver {
    void transitionAdded(Transition transition);

    void transitionRemoved(Transition transition);

    void traceCleared();
}
