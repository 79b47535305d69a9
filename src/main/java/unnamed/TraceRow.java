package unnamed;

/** A cell of the variables table: its text, and whether it changed in the last step. */
public final class TraceRow {
    public String text;
    public boolean highlighted;

    public TraceRow(String text, boolean highlighted) {
        this.text = text;
        this.highlighted = highlighted;
    }

    @Override
    public String toString() {
        return text;
    }
}
