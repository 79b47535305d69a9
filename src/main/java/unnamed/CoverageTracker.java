package unnamed;

import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Template;
import com.talvitec.model.system.SystemEdge;
import com.talvitec.model.system.SystemLocation;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.Transition;
import com.talvitec.model.system.TalvitecSystem;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Tracks what edges, locations and variable values have been visited.
 */

public final class CoverageTracker implements Observer {

    /**
     * When true, processes of the same template share one slot per location and edge, so their
     * counts merge. setSystem and the window labels read it, so set it before a system is set.
     */
    public static boolean groupByTemplate = false;

    // Options for edge select algorithm.
    public boolean selectAll;          // If true, select all enabled edges.

    public boolean useEdgeScore;       // If true, transition selection is based on unvisited edges.

    public boolean useLocationScore;   // If true, transition selection is based on unvisited locations.

    public boolean useVariableScore;   // If true, transition selection is based on unvisited variable values.

    public boolean failOnDeadEnd;      // If true, exploration stops on deadlock

    public boolean stopOnCovered;      // If true, exploration stops on full coverage

    // Keeps track of the explored coverage.
    public int stepCount;

    public int coveredEdgeCount;

    public int coveredLocationCount;

    public boolean fullCoverage;


    public LocationCoverage[] locationCoverage;   // Holds the number of explored occurrences.
    public EdgeCoverage[] edgeCoverage;           // Holds the number of explored occurrences.
    public VariableCoverage[] variableCoverage;   // Holds the explored variable values.


    /**
     * Maps a process index to its slot group: the template's position when grouping, otherwise the
     * process index.
     */
    public int[] processTemplateIndex;
    /**
     * Start offset of each group in the flat coverage arrays, indexed by group.
     */
    public Vector locationOffsets;
    public Vector edgeOffsets;


    public ObservableValue systemSource;

    public TalvitecSystem talvitecSystem;


    public JFrame coverageFrame;
    public JTextArea coverageText;

    /**
     * Flat slot = the group's offset + the location's index within its process.
     */
    private int locationIndex(SystemLocation l) {
        return ((Integer) locationOffsets.get(processTemplateIndex[l.getProcess().getIndex()])).intValue() + l.getIndex();
    }

    private int edgeIndex(SystemEdge e) {
        return ((Integer) edgeOffsets.get(processTemplateIndex[e.getProcess().getIndex()])).intValue() + e.getIndex();
    }


    /**
     * Builds the flat coverage arrays for a new system. A null system leaves the previous arrays
     * in place.
     */
    public final void setSystem(TalvitecSystem s) {
        if (s == null) {
            return;
        }
        talvitecSystem = s;

        Vector templates = (groupByTemplate) ? new Vector() : null;
        processTemplateIndex = new int[talvitecSystem.getNoOfProcesses()];
        locationOffsets = new Vector();
        edgeOffsets = new Vector();

        // Gather templates and their offsets.
        for (int i = 0; i < talvitecSystem.getNoOfProcesses(); i++) {
            com.talvitec.model.system.Process p = talvitecSystem.getProcess(i);
            int t;
            if (groupByTemplate) {

                Template template = p.getTemplate();
                t = templates.indexOf(template);
                // The first process of a template fixes the group's size. Later processes of that
                // template are assumed to have the same locations and edges.
                if (t < 0) {
                    t = templates.size();
                    templates.add(template);
                    locationOffsets.add(p.getLocations().size());
                    edgeOffsets.add(p.getEdges().size());
                }
            } else {
                // Groups are appended in loop order, so this relies on process i having index i.
                t = p.getIndex();
                locationOffsets.add(p.getLocations().size());
                edgeOffsets.add(p.getEdges().size());
            }
            processTemplateIndex[p.getIndex()] = t;
        }

        // Turns the stored sizes into start offsets. Sizes 3, 5, 2 become offsets 0, 3, 8, with a
        // total of 10.
        int locationTotal = 0;
        int edgeTotal = 0;
        for (int i = 0; i < locationOffsets.size(); i++) {
            int locationSize = (Integer) locationOffsets.get(i);
            locationOffsets.set(i, locationTotal);
            locationTotal += locationSize;

            int edgeSize = (Integer) edgeOffsets.get(i);
            edgeOffsets.set(i, edgeTotal);
            edgeTotal += edgeSize;
        }

        // Linear search to gather locations.
        locationCoverage = new LocationCoverage[locationTotal];
        edgeCoverage = new EdgeCoverage[edgeTotal];


        for (int i = 0; i < talvitecSystem.getNoOfProcesses(); i++) {
            com.talvitec.model.system.Process p = talvitecSystem.getProcess(i);

            // Add all locations.
            for (SystemLocation l : p.getLocations()) {
                int t = locationIndex(l);
                // With grouping, only the first process of a template creates the slot, so that
                // process names it.
                if (locationCoverage[t] == null) locationCoverage[t] = new LocationCoverage(l);
            }

            // Add all edges.
            for (SystemEdge e : p.getEdges()) {
                int t = edgeIndex(e);
                if (edgeCoverage[t] == null) edgeCoverage[t] = new EdgeCoverage(e);
            }
        }

        // Initialize possible values for each variable.
        variableCoverage = new VariableCoverage[talvitecSystem.getNoOfVariables()];
        for (int i = 0; i < talvitecSystem.getNoOfVariables(); i++) variableCoverage[i] = new VariableCoverage(this, talvitecSystem.getVariableName(i));


    }


    /**
     * A new system from the source rebuilds the arrays and then clears all counts.
     */
    public final void update(Observable obs, Object obj) {
        if (obs == systemSource) {
            setSystem((TalvitecSystem) systemSource.value);
            countState(null);
        }
    }


    private void countState(SystemState initialState) {
        // If no input is given, this methods clears the current coverage data.
        // If an initial state is given, it adds it to the coverage data.

        if (talvitecSystem == null) return; // First check if a system is set.

        // Reset location coverage.
        for (LocationCoverage l : locationCoverage) l.count = 0;

        // Reset edge coverage.
        for (EdgeCoverage e : edgeCoverage) e.count = 0;

        // Reset the possible variable values.
        for (VariableCoverage v : variableCoverage) v.valueCounts.clear();

        stepCount = 0;
        coveredEdgeCount = 0;
        coveredLocationCount = 0;
        fullCoverage = false;


        // Every location in the initial state counts as covered. The initial state adds no step.
        if (initialState != null) {
            // Add the initial location numbers.
            for (SystemLocation l : initialState.getLocationVector()) {
                LocationCoverage locCov = locationCoverage[locationIndex(l)];
                if (locCov.count == 0) {
                    coveredLocationCount++;
                }
                locCov.count++;
            }

            // Add the initial variable values.
            int[] init_vec = initialState.getVariables();
            for (int i = 0; i < init_vec.length; i++) {
                Integer tempcount = (Integer) variableCoverage[i].valueCounts.get(init_vec[i]);
                if (tempcount != null) {
                    variableCoverage[i].valueCounts.put(init_vec[i], tempcount + 1);
                } else {
                    variableCoverage[i].valueCounts.put(init_vec[i], 1);
                }
            }

        }
    }

    /**
     * The trace holds Transition objects. A sourceless one inside it resets the counts gathered so
     * far.
     */
    public final void countTrace(Vector trace) {

        for (Transition t : (Vector<Transition>) trace) {
            countTransition(t);
        }
    }


    /**
     * Edges are counted on every firing. A location is counted only when its process actually
     * moves, and a variable value only when it changes, so self-loops and unchanged values add
     * nothing. A transition without a source restarts the count from its target.
     */
    public final void countTransition(Transition t) {

        SystemEdge[] edges = t.getEdges();
        SystemState target = t.getTarget();
        SystemLocation[] tar_locs = target.getLocationVector();
        int[] tar_vec = target.getVariables();

        // Update edge coverage.
        if (edges != null) {
            for (SystemEdge e : edges) {
                EdgeCoverage edgeCov = edgeCoverage[edgeIndex(e)];
                if (edgeCov.count == 0) {
                    coveredEdgeCount++;
                }
                edgeCov.count++;
            }
        }

        // Update variables and location coverage.
        SystemState source = t.getSource();
        if (source != null) {

            SystemLocation[] src_locs = source.getLocationVector();
            int[] src_vec = source.getVariables();

            for (int i = 0; i < src_locs.length; i++) {
                if (tar_locs[i] != src_locs[i]) {
                    LocationCoverage locCov = locationCoverage[locationIndex(tar_locs[i])];
                    if (locCov.count == 0) {
                        coveredLocationCount++;
                    }
                    locCov.count++;
                }
            }

            for (int i = 0; i < src_vec.length; i++) {
                if (src_vec[i] != tar_vec[i]) {
                    Integer tempcount = (Integer) variableCoverage[i].valueCounts.get(tar_vec[i]);

                    if (tempcount == null) {
                        variableCoverage[i].valueCounts.put(tar_vec[i], 1);
                    } else {
                        variableCoverage[i].valueCounts.put(tar_vec[i], tempcount + 1);
                    }
                }
            }

            stepCount++;
            // Full coverage is checked only here, after a step that has a source.
            if (coveredEdgeCount == edgeCoverage.length && coveredLocationCount == locationCoverage.length)
                fullCoverage = true;
        } else {
            // When there is no source, we take the target as the initial state of the trace.
            countState(target);
        }

        // Refresh the coverage window while it is shown.
        if (coverageFrame != null && coverageFrame.isVisible()) updateCoverageWindow();


    }

    /**
     * Returns the positions in enabled, as Integers, of the lowest-scoring transitions, with all
     * ties included. An empty result means stop: either full coverage was reached with
     * stopOnCovered, or a dead end was found with failOnDeadEnd.
     */
    public final Vector selectBestTransitions(Vector enabled) {


        // Unvisited elements score this instead of their count, which pulls a transition well
        // below ones that revisit.
        final int BAD_TRANSITION_PENALTY = -20;


        Vector bestIndices = new Vector();


        if (stopOnCovered && fullCoverage) {
            // Cleared so the next call explores again instead of stopping at once.
            fullCoverage = false;
            return bestIndices;
        }

        // Iterate through all transitions and look for the ones with the lowest score.
        double bestScore = Double.MAX_VALUE;

        for (int i = 0; i < enabled.size(); i++) {

            Transition t = (Transition) enabled.get(i);
            SystemState tar_state = t.getTarget();

            // Transitions with no target are never chosen.
            if (tar_state == null) {
                // When a deadlock is reached.
                if (failOnDeadEnd) {
                    bestIndices.clear();
                    return bestIndices;
                }
                continue;
            }

            // Keeps every transition that is not a dead end and skips scoring.
            if (selectAll) {
                bestIndices.add(i);
                continue;
            }

            double score = 0.0d;

            // Calculate edge score.
            if (useEdgeScore) {
                double edgeScore = 0.0d;
                double points = (t.getEdges()).length;
                for (SystemEdge edge : t.getEdges()) {
                    if (edgeCoverage[edgeIndex(edge)].count > 0)
                        edgeScore += edgeCoverage[edgeIndex(edge)].count;
                    else
                        edgeScore += BAD_TRANSITION_PENALTY;
                }
                // Average over the transition's edges. Counts of 3 and unvisited give (3 - 20) / 2
                // = -8.5.
                edgeScore /= points;
                score += edgeScore;
            }

            // Calculate location score.
            SystemState src_state = t.getSource();

            if (useLocationScore) {
                SystemLocation[] src_locs = src_state.getLocationVector();
                SystemLocation[] tar_locs = tar_state.getLocationVector();

                double rawLocationScore = 0.0d;
                double locPoints = 0.0d;
                for (int j = 0; j < src_locs.length; j++) {
                    if (tar_locs[j] != src_locs[j]) {
                        if (locationCoverage[locationIndex(tar_locs[j])].count > 0)
                            rawLocationScore += locationCoverage[locationIndex(tar_locs[j])].count;
                        else
                            rawLocationScore += BAD_TRANSITION_PENALTY;
                        locPoints++;
                    }
                }
                // A step that moves no process, such as a self-loop, is charged the number of
                // processes, as the variable score below does.
                if (locPoints == 0.0) score += src_locs.length;
                else
                    score += rawLocationScore / locPoints;
            }


            //variable score
            if (useVariableScore) {
                int[] src_vec = src_state.getVariables();
                int[] tar_vec = tar_state.getVariables();

                double rawVariableScore = 0.0d;
                double varPoints = 0.0d;
                for (int j = 0; j < src_vec.length; j++) {
                    if (src_vec[j] != tar_vec[j]) {
                        Integer tempcount = (Integer) variableCoverage[j].valueCounts.get(tar_vec[j]);
                        if (tempcount != null) {
                            rawVariableScore += tempcount;
                        } else {
                            rawVariableScore += BAD_TRANSITION_PENALTY;
                        }
                        varPoints++;
                    }
                }
                // A step that changes no variable is charged the number of variables, so it loses
                // to steps that reach unvisited values.
                if (varPoints == 0.0) score += src_vec.length;
                else
                    score += rawVariableScore / varPoints;
            }

            // If the current score is the best we found so far,
            // reset the set of best indices, and set the best score to current.

            if (score < bestScore) {
                bestIndices.clear();
                bestScore = score;
            }

            // If the current score is best, or equal to the best we found so far,
            // add the current index to the indices to select from.

            if (bestScore == score) {
                bestIndices.add(i);
            }
        }

        return bestIndices;
    }


    /**
     * Creates the window on first use. It is hidden on close rather than disposed, so it is
     * reused. Nothing here makes it visible.
     */
    public void updateCoverageWindow() {

        if (coverageFrame == null || coverageText == null) {

            coverageFrame = new JFrame("Talvitec Model Coverage by Full Trace");

            coverageFrame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            coverageFrame.setSize(250, 600);

            coverageText = new JTextArea();
            coverageText.setEditable(false);

            JScrollPane scroller = new JScrollPane(coverageText);
            coverageFrame.add(scroller);

        }

        // Percentages below use integer division, so 7 of 9 locations shows as 77%.
        if (talvitecSystem == null) return;

        /* Building the string which is printed out: */

        // Locations:
        String result = "Locations: " + coveredLocationCount + "/" + locationCoverage.length + " = " + coveredLocationCount * 100 / locationCoverage.length + "%\n";
        for (LocationCoverage l : locationCoverage) {
            result += "  " + locationName(l.location) + ": " + l.count + "\n";
        }

        // Edges:
        result += "Edges: " + coveredEdgeCount + "/" + edgeCoverage.length + " = " + coveredEdgeCount * 100 / edgeCoverage.length + "%\n";
        for (EdgeCoverage ec : edgeCoverage) {
            Edge e = ec.edge.getEdge();

            String name = (groupByTemplate)
                    ? ec.edge.getProcess().getTemplate().getPropertyValue("name").toString()
                    : ec.edge.getProcess().getName();
            String edgeName = e.getSource().getPropertyValue("name") + " -> " + e.getTarget().getPropertyValue("name");
            result += "  " + name + ". " + edgeName + ": " + ec.count + "\n";
        }

        // Variables:
        result += "Variable values:\n";
        for (VariableCoverage vc : variableCoverage) {
            result += "  " + vc.name + ": ";
            for (Map.Entry e : (Set<Map.Entry>) vc.valueCounts.entrySet())
                result += e.getKey() + "(" + e.getValue() + ") ";
            result += "\n";
        }

        // Trace quality:
        result += "Trace quality: " + 100 * (coveredLocationCount + coveredEdgeCount) / (locationCoverage.length + edgeCoverage.length) + "% in " + stepCount + " steps.";
        // Trace quality pools locations and edges: 7 of 9 locations and 5 of 11 edges give 100 *
        // 12 / 20 = 60%.
        coverageText.setText(result);
    }

    /**
     * Unnamed locations are shown by index, as in "P.L2". The prefix is the template name when
     * grouping, otherwise the process name.
     */
    private static String locationName(SystemLocation l) {
        String prefix = (groupByTemplate)
                ? l.getProcess().getTemplate().getPropertyValue("name").toString()
                : l.getProcess().getName();
        String name = l.getName();
        return (name.equals("")) ? prefix + ".L" + l.getIndex() : prefix + "." + name;
    }


}
