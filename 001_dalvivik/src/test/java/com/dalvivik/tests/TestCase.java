/*
 * Adds static array assertions for byte[] and char[] on top of JUnit 3's TestCase, each with and
 * without a leading message. Every helper tests Arrays.equals and, on failure, shows both arrays
 * as rendered by Arrays.toString. The message string is built before the check, so it is computed
 * even when the assertion passes. Being static, the helpers are also called from JUnit 4 test
 * classes that do not extend this one.
 */
package com.dalvivik.tests;

import java.util.Arrays;

/**
 * Test Case with a few more assertions than <code>junit.framework.TestCase</code>
 */
public class TestCase extends junit.framework.TestCase {

    /**
     * Arrays.equals treats two null arrays as equal and a null against a non-null array as
     * unequal; Arrays.toString prints a null array as null, so building the message does not
     * throw.
     */
    public static void assertEqualArrays(final String message, final byte[] expected, final byte[] actual) {
        assertTrue(message +
                ": expected: <" + Arrays.toString(expected) +
                "> but was: <" + Arrays.toString(actual) + ">",
                Arrays.equals(expected, actual));
    }

    public static void assertEqualArrays(final byte[] expected, final byte[] actual) {
        assertTrue("expected: <" + Arrays.toString(expected) +
                "> but was: <" + Arrays.toString(actual) + ">",
                Arrays.equals(expected, actual));
    }

    public static void assertNotEqualArrays(final String message, final byte[] expected, final byte[] actual) {
        assertFalse(message +
                ": expected: <" + Arrays.toString(expected) +
                "> but was: <" + Arrays.toString(actual) + ">",
                Arrays.equals(expected, actual));
    }

    public static void assertNotEqualArrays(final byte[] expected, final byte[] actual) {
        assertFalse("expected: <" + Arrays.toString(expected) +
                "> but was: <" + Arrays.toString(actual) + ">",
                Arrays.equals(expected, actual));
    }

    public static void assertEqualArrays(final String message, final char[] expected, final char[] actual) {
        assertTrue(message +
                ": expected: <" + Arrays.toString(expected) +
                "> but was: <" + Arrays.toString(actual) + ">",
                Arrays.equals(expected, actual));
    }

    public static void assertEqualArrays(final char[] expected, final char[] actual) {
        assertTrue("expected: <" + Arrays.toString(expected) +
                "> but was: <" + Arrays.toString(actual) + ">",
                Arrays.equals(expected, actual));
    }

    public static void assertNotEqualArrays(final String message, final char[] expected, final char[] actual) {
        assertFalse(message +
                ": expected: <" + Arrays.toString(expected) +
                "> but was: <" + Arrays.toString(actual) + ">",
                Arrays.equals(expected, actual));
    }

    public static void assertNotEqualArrays(final char[] expected, final char[] actual) {
        assertFalse("expected: <" + Arrays.toString(expected) +
                "> but was: <" + Arrays.toString(actual) + ">",
                Arrays.equals(expected, actual));
    }

    /**
     * Empty test, so the JUnit 3 runner finds at least one test method in this class; TestSuite
     * reports a class without any as a failing warning.
     */
    public void testPlaceholder() {
    }
}
