package com.taltator.reddot.billing;

/**
 * Stand-in for Google Play billing, which can't be had here. Every purchase answers unpaid;
 * only a test's own call to setPaid makes it answer paid.
 */
public class PlayStore {

    private static boolean paid;

    public static void setPaid(boolean value) {
        paid = value;
    }

    public static boolean purchase(String product) {
        return paid;
    }
}
