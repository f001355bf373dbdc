// Stand-in for BundleAssertions of com.twofortyfouram:android-assertion 1.x, which no registry
// serves. Only the members the Locale plug-in SDK and tasker.TaskerBundle call.
package com.twofortyfouram.assertion;

import android.os.Bundle;

import java.io.Serializable;

public final class BundleAssertions {

    private BundleAssertions() {
    }

    public static void assertHasString(Bundle bundle, String key, boolean isNullAllowed, boolean isEmptyAllowed) {
        Assertions.assertNotNull(bundle, "bundle");
        if (!bundle.containsKey(key)) {
            throw new AssertionError("Required extra " + key + " is missing");
        }
        Object value = bundle.get(key);
        if (null == value) {
            if (!isNullAllowed) {
                throw new AssertionError("Extra " + key + " cannot be null");
            }
        } else if (!(value instanceof String)) {
            throw new AssertionError("Extra " + key + " must be a String");
        } else if (!isEmptyAllowed && ((String) value).isEmpty()) {
            throw new AssertionError("Extra " + key + " cannot be empty");
        }
    }

    public static void assertHasInt(Bundle bundle, String key) {
        Assertions.assertNotNull(bundle, "bundle");
        if (!bundle.containsKey(key)) {
            throw new AssertionError("Required extra " + key + " is missing");
        }
        if (!(bundle.get(key) instanceof Integer)) {
            throw new AssertionError("Extra " + key + " must be an int");
        }
    }

    public static void assertKeyCount(Bundle bundle, int expectedCount) {
        Assertions.assertNotNull(bundle, "bundle");
        int count = bundle.keySet().size();
        if (count != expectedCount) {
            throw new AssertionError("Bundle has " + count + " keys, expected " + expectedCount + ": " + bundle.keySet());
        }
    }

    public static void assertSerializable(Bundle bundle) {
        Assertions.assertNotNull(bundle, "bundle");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) {
                assertSerializable((Bundle) value);
            } else if (null != value && !(value instanceof Serializable)) {
                throw new AssertionError("Extra " + key + " is not Serializable: " + value.getClass().getName());
            }
        }
    }
}
