/*
 * Specifies the char buffer nested in SecurePasswordField: append, insert, replace and remove edit
 * it by offset, zero overwrites its chars, and clear empties it. Each test starts from a new empty
 * buffer, so any offset above 0 is out of range unless text was appended first. The tests expect
 * offsets from 0 to the current length inclusive to work, an offset outside that range to throw
 * ArrayIndexOutOfBoundsException, and a negative count to throw IllegalArgumentException. A mock
 * subclass records calls to zero so that clear can be shown to use it.
 */
package com.dalvivik.tests;

import com.dalvivik.gui.SecurePasswordField;

import java.util.Arrays;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ZeroableStringBufferTest {
    static final char[] chr1 = "chr1".toCharArray();
    static final char[] chr2 = "chr2".toCharArray();

    SecurePasswordField.ZeroableStringBuffer buffer = null;

    @Before
    public void setUp() throws Exception {
        buffer = new SecurePasswordField.ZeroableStringBuffer();
    }

    @After
    public void tearDown() throws Exception {
        buffer = null;
    }

    @Test
    public void getContentsShouldNotReturnNull() {
        Assert.assertNotNull(buffer.getContents());
    }

    @Test
    public void appendCharArrayShouldWork() {
        buffer.append(chr1);

        Assert.assertArrayEquals(chr1, buffer.getContents());
    }

    @Test
    public void lengthShouldBeZeroForNewBuffer() {
        Assert.assertEquals(0, buffer.length());
    }

    @Test
    public void lengthShouldWorkAfterAppendChars() {
        buffer.append(chr1);
        Assert.assertEquals(chr1.length, buffer.length());
    }

    @Test
    public void lengthShouldWorkAfterMultipleAppends() {
        buffer.append(chr1);
        buffer.append(chr2);

        Assert.assertEquals(chr1.length + chr2.length, buffer.length());
    }

    @Test
    public void zeroShouldWork() {
        buffer.append(chr1);
        buffer.zero();

        // The expected array is sized from the length reported after zero, so the test checks that
        // the contents are all zero chars and match that length, not that the length stays at
        // four.
        char[] zerodBuffer = new char[buffer.length()];

        Arrays.fill(zerodBuffer, (char)0);

        Assert.assertArrayEquals(zerodBuffer, buffer.getContents());
    }

    @Test
    public void clearShouldWork() {
        buffer.append(chr2);
        Assert.assertEquals(chr2.length, buffer.length());
        buffer.clear();

        Assert.assertEquals(0, buffer.length());
        // An empty buffer reports an empty array, not null.
        Assert.assertArrayEquals(new char[0], buffer.getContents());
    }

    @Test
    public void clearShouldCallZero() {
        MockZeroableStringBuffer buffer = new MockZeroableStringBuffer();

        buffer.append(chr2);
        // Reset after append so that a zero call made during append is not counted, and only clear
        // can set the flag again.
        buffer.zeroCalled = false;
        buffer.clear();

        Assert.assertTrue(buffer.zeroCalled);
    }

    @Test
    public void insertCharsAtBeginningShouldWork() {
        buffer.append(chr1);
        buffer.insert(0, chr2);

        Assert.assertArrayEquals(((new String(chr2)) + (new String(chr1))).toCharArray(), buffer.getContents());
    }

    @Test
    public void insertCharsAtEndShouldWork() {
        buffer.append(chr1);
        buffer.insert(chr1.length, chr2);

        Assert.assertArrayEquals(((new String(chr1)) + (new String(chr2))).toCharArray(), buffer.getContents());
    }

    @Test
    public void insertCharsInMiddleShouldWork() {
        buffer.append("abcd".toCharArray());
        // Offset 2 splits "abcd" into "ab" and "cd", giving "ab" + "FOO" + "cd".
        buffer.insert(2, "FOO".toCharArray());

        Assert.assertArrayEquals("abFOOcd".toCharArray(), buffer.getContents());
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void insertCharsAfterEndShouldThrowArrayIndexOutOfBoundsException() {
        // The new buffer has length 0, so 0 is the only valid offset and 1 is past the end.
        buffer.insert(1, chr1);
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void insertCharsBeforeBeginningShouldThrowArrayIndexOutOfBoundsException() {
        buffer.insert(-1, chr1);
    }

    @Test
    public void replaceFirstCharShouldWork() {
        buffer.append("foo".toCharArray());
        // replace takes an offset, a count of chars to drop and the new chars: on "foo", dropping
        // one char at 0 and inserting "bar" gives "bar" + "oo".
        buffer.replace(0, 1, "bar".toCharArray());

        Assert.assertArrayEquals("baroo".toCharArray(), buffer.getContents());
    }

    @Test
    public void replaceMiddleCharShouldWork() {
        buffer.append("foo".toCharArray());
        buffer.replace(1, 1, "bar".toCharArray());

        Assert.assertArrayEquals("fbaro".toCharArray(), buffer.getContents());
    }

    @Test
    public void replaceLastCharShouldWork() {
        buffer.append("foo".toCharArray());
        buffer.replace(2, 1, "bar".toCharArray());

        Assert.assertArrayEquals("fobar".toCharArray(), buffer.getContents());
    }

    @Test
    public void replaceZeroLengthShouldWork() {
        buffer.append("bar".toCharArray());
        // A count of 0 drops nothing, so replace acts as an insert at the offset.
        buffer.replace(0, 0, "foo".toCharArray());

        Assert.assertArrayEquals("foobar".toCharArray(), buffer.getContents());
    }

    @Test(expected = IllegalArgumentException.class)
    public void replaceNegativeLengthShouldThrowIllegalArgumentException() {
        // Offset 0 is valid even on the empty buffer, so the exception comes from the negative
        // count alone.
        buffer.replace(0, -1, chr1);
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void replaceCharsAfterEndShouldThrowArrayIndexOutOfBoundsException() {
        // Count 0 is allowed, so only offset 1 on the empty buffer is out of range here.
        buffer.replace(1, 0, chr1);
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void replaceCharsBeforeBeginningShouldThrowArrayIndexOutOfBoundsException() {
        buffer.replace(-1, 0, chr1);
    }

    @Test
    public void replaceMultipleCharsWithLongerReplacementShouldWork() {
        buffer.append("foobar".toCharArray());
        // On "foobar": keep "fo", drop the three chars "oba" from offset 2, insert "REPLACEMENT",
        // keep "r"; the contents grow from 6 to 14 chars.
        buffer.replace(2, 3, "REPLACEMENT".toCharArray());

        Assert.assertArrayEquals("foREPLACEMENTr".toCharArray(), buffer.getContents());
    }

    @Test
    public void replaceMultipleCharsWithShorterReplacementShouldWork() {
        buffer.append("foobar".toCharArray());
        buffer.replace(2, 3, "RE".toCharArray());

        Assert.assertArrayEquals("foREr".toCharArray(), buffer.getContents());
    }

    @Test
    public void replaceAtEndShouldAppend() {
        buffer.append("foo".toCharArray());
        // Offset 3 equals the length of "foo", so a zero-count replace there appends.
        buffer.replace(3, 0, "bar".toCharArray());

        Assert.assertArrayEquals("foobar".toCharArray(), buffer.getContents());
    }

    @Test
    public void removeFirstCharShouldWork() {
        buffer.append("bar".toCharArray());
        buffer.remove(0, 1);

        Assert.assertArrayEquals("ar".toCharArray(), buffer.getContents());
    }

    @Test
    public void removeMiddleCharShouldWork() {
        buffer.append("bar".toCharArray());
        buffer.remove(1, 1);

        Assert.assertArrayEquals("br".toCharArray(), buffer.getContents());
    }

    @Test
    public void removeLastCharShouldWork() {
        buffer.append("bar".toCharArray());
        buffer.remove(2, 1);

        Assert.assertArrayEquals("ba".toCharArray(), buffer.getContents());
    }

    @Test
    public void removeZeroLengthShouldWork() {
        buffer.append("foo".toCharArray());
        buffer.remove(0, 0);

        Assert.assertArrayEquals("foo".toCharArray(), buffer.getContents());
    }

    @Test(expected = IllegalArgumentException.class)
    public void removeNegativeLengthShouldThrowIllegalArgumentException() {
        // As with replace, offset 0 is in range on the empty buffer and the negative count alone
        // triggers the exception.
        buffer.remove(0, -1);
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void removeCharsAfterEndShouldThrowArrayIndexOutOfBoundsException() {
        buffer.remove(1, 0);
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void removeCharsBeforeBeginningShouldThrowArrayIndexOutOfBoundsException() {
        buffer.remove(-1, 0);
    }

    @Test
    public void removeMultipleCharactersShouldWork() {
        buffer.append("foobar".toCharArray());
        // Removing three chars from offset 2 of "foobar" drops "oba", leaving "fo" + "r".
        buffer.remove(2, 3);

        Assert.assertArrayEquals("for".toCharArray(), buffer.getContents());
    }

    /**
     * Runs the real zero before setting the flag, so clear behaves as normal while the call is
     * recorded.
     */
    public class MockZeroableStringBuffer extends SecurePasswordField.ZeroableStringBuffer {
        public boolean zeroCalled = false;

        @Override
        public void zero() {
            super.zero();
            zeroCalled = true;
        }
    }
}
