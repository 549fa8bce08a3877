package ybad;

public class PayReporter {
    public static void reportSuccess(int e) {}

    public static void reportFailure(int e) {}
}
