/*
 * Checks the static UTF-8 conversions in ArrayConversion between char[] and byte[], using only
 * ASCII letters, whose UTF-8 encoding is one byte per char with the same numeric code. Two fixed
 * cases compare against hand-built arrays for "test". Four loops push every length up to
 * MAX_LENGTH through one-way and round-trip conversions, and two cases expect null back for null
 * input. Array comparisons go through the assertEqualArrays helpers inherited from the package's
 * own TestCase.
 */
package com.dalvivik.tests;

import com.dalvivik.ArrayConversion;

import java.util.Arrays;

public class ArrayConversionTest extends TestCase {

    /**
     * Inclusive upper bound of the lengths the loop tests try, so the one-way loops cover 501
     * lengths, 0 through 500.
     */
    public static final int MAX_LENGTH = 500;

    public void testUtf8ByteArrayToCharArray() {
        char[] chars;

        // UTF-8 encoded byte array for "test", ASCII is valid UTF-8
        byte[] byteArray_test = new byte[] {
            't', 'e', 's', 't',
        };
        char[] charArray_test = new char[] {
            't', 'e', 's', 't',
        };

        // simple conversion
        chars = ArrayConversion.utf8ByteArrayToCharArray(byteArray_test);
        assertEqualArrays(charArray_test, chars);
    }

    public void testCharArrayToUtf8ByteArray() {
        byte[] bytes;

        // UTF-8 encoded byte array for "test", ASCII is valid UTF-8
        byte[] byteArray_test = new byte[] {
            't', 'e', 's', 't',
        };
        char[] charArray_test = new char[] {
            't', 'e', 's', 't',
        };

        // This case has identical results if the char[] array only contained ASCII.

        bytes = ArrayConversion.charArrayToUtf8ByteArray(charArray_test);
        assertEqualArrays(byteArray_test, bytes);
    }

    public void testCharArrayToByteArrayConversionsWorkUpToMaxLength() {
        // Length 0 is included, so an empty char[] is expected to give an empty byte[], since
        // reading the length of a null result would fail the test.
        for (int length = 0; length <= MAX_LENGTH; length++) {
            char[] charArray = new char[length];
            Arrays.fill(charArray, 'x');

            byte[] byteArray = ArrayConversion.charArrayToUtf8ByteArray(charArray);

            assertEquals("Both arrays should be length " + length, charArray.length, byteArray.length);
            for (int i = 0; i < length; i++) {
                // A char and a byte resolve to the int overload of assertEquals, so 'x' is
                // compared as the number 120 on both sides.
                assertEquals("Should work with length " + length, charArray[i], byteArray[i]);
            }
        }
    }

    public void testByteArrayToCharArrayConversionsWorkUpToMaxLength() {
        for (int length = 0; length <= MAX_LENGTH; length++) {
            byte[] byteArray = new byte[length];
            Arrays.fill(byteArray, (byte)'x');

            char[] charArray = ArrayConversion.utf8ByteArrayToCharArray(byteArray);

            assertEquals("Both arrays should be length " + length, charArray.length, byteArray.length);
            for (int i = 0; i < length; i++) {
                assertEquals("Should work with length " + length, byteArray[i], charArray[i]);
            }
        }
    }

    public void testCharByteCharArrayConversionsWorkUpToMaxLength() {
        // Starts at 1, so the empty case is left to the one-way loops above.
        for (int length = 1; length <= MAX_LENGTH; length++) { // intentional omit 0
            char[] originalCharArray = new char[length];
            Arrays.fill(originalCharArray, 'x');

            // Encodes and then decodes, so the result has to equal the input char for char, length
            // included.
            char[] charArray =
                ArrayConversion.utf8ByteArrayToCharArray(ArrayConversion.charArrayToUtf8ByteArray(originalCharArray));

            assertEqualArrays("Should work with length " + length, originalCharArray, charArray);
        }
    }

    public void testByteCharByteArrayConversionsWorkUpToMaxLength() {
        for (int length = 1; length <= MAX_LENGTH; length++) { // intentional omit 0
            byte[] originalByteArray = new byte[length];
            Arrays.fill(originalByteArray, (byte)'x');

            byte[] byteArray =
                ArrayConversion.charArrayToUtf8ByteArray(ArrayConversion.utf8ByteArrayToCharArray(originalByteArray));

            assertEqualArrays("Should work with length " + length, originalByteArray, byteArray);
        }
    }

    /**
     * Null in must give null out, in both directions, rather than an exception or an empty array.
     */
    public void testByteToCharReturnsNullForNullInput() {
        assertNull(ArrayConversion.utf8ByteArrayToCharArray(null));
    }

    public void testCharToByteReturnsNullForNullInput() {
        assertNull(ArrayConversion.charArrayToUtf8ByteArray(null));
    }

}
