package unnamed;

public final class PositionException extends Exception {
    public int start;
    public int end;
    public String message;

    public PositionException(int start, int end, String message) {
        super(message);
        this.start   = start;
        this.end     = end;
        this.message = message;

    }


    @Override
    public final String toString() {
        // For start 3, end 7 this gives "unnamed.PositionException: (3-7)  msg", with two spaces
        // before the message.
        return getClass().getName() + ": (" + start + "-" + end + ")  " + message;
    }
}
