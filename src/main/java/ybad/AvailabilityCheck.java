/*
 * Declares an availability check whose isAvailable body never returns a value normally.
 */
package ybad;

public class AvailabilityCheck {
    public boolean isAvailable() {
        // 存根：调用时抛出 NullPointerException
        throw null;
    }
}
