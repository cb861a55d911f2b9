// Stand-in for the host game's crash report exception: a RuntimeException made from a cause.
package net.minecraft;

public class ReportedException extends RuntimeException {
    public ReportedException(final Throwable cause) {
        super(cause);
    }
}
