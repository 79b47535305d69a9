package unnamed;

import com.talvitec.gui.simulator.Simulator;
import com.talvitec.model.system.SystemState;

import java.util.Vector;

/**
 * Shows on the event thread the transitions the engine found enabled in a state, unless the
 * simulator has moved on to another state meanwhile.
 */
public final class TransitionUpdateTask implements Runnable {
    private final Simulator.UpdateThread thread;
    private final SystemState state;
    private final Vector transitions;

    public TransitionUpdateTask(Simulator.UpdateThread thread, SystemState state, Vector transitions) {
        this.thread = thread;
        this.state = state;
        this.transitions = transitions;
    }

    public final void run() {
        if (Simulator.getState(thread.simulator) != state) {
            return;
        }
        if (transitions == null) {
            thread.simulator.showTransitionsMessage(Simulator.UpdateThread.getCannotEvaluateMessage(thread));
        } else {
            thread.simulator.showTransitions(transitions);
        }
    }
}
