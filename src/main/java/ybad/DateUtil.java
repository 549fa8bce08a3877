/*
 * Computes whole days between two millisecond timestamps.
 */
package ybad;

public class DateUtil {

    public static long daysBetween(long from, long to) {
        // A day is 86400000 ms, and integer division truncates toward zero.
        return (to - from) / 86400000;
    }
}
