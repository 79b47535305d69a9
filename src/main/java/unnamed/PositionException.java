package unnamed;

public final class PositionException extends Exception {
    public int line;
    public int column;
    public String message;

    public PositionException(int line, int column, String message) {
        super(message);
        this.line    = line;
        this.column  = column;
        this.message = message;

    }


    @Override
    public final String toString() {
        // For line 3, column 7 this gives "unnamed.PositionException: (3-7)  msg", with two spaces
        // before the message.
        return getClass().getName() + ": (" + line + "-" + column + ")  " + message;
    }
}
