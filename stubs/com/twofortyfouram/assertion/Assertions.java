// Stand-in for Assertions of com.twofortyfouram:android-assertion 1.x, which no registry serves.
// Only the members the Locale plug-in SDK, android-spackle and tasker.TaskerBundle call.
package com.twofortyfouram.assertion;

public final class Assertions {

    private Assertions() {
    }

    public static void assertNotNull(Object object, String name) {
        if (null == object) {
            throw new AssertionError(name + " cannot be null");
        }
    }

    public static void assertNotEmpty(String string, String name) {
        if (null == string || string.isEmpty()) {
            throw new AssertionError(name + " cannot be null or empty");
        }
    }

    public static void assertInRangeInclusive(int value, int lowerBound, int upperBound, String name) {
        if (value < lowerBound || value > upperBound) {
            throw new AssertionError(name + " " + value + " is not in the range [" + lowerBound + ", " + upperBound + "]");
        }
    }
}
