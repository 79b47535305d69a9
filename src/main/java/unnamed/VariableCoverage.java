package unnamed;

import java.util.Hashtable;

/**
 * Counts how often each value of a variable has been seen.
 */
public final class VariableCoverage {

    public final String name;
    /**
     * Maps each observed value to how often it was seen; keys and counts are Integers.
     */
    public Hashtable valueCounts = new Hashtable();

    public VariableCoverage(CoverageTracker checker, String varName) {
        name = varName;
    }
}
