/*
 * Checks Profile's username and encrypted-password accessors under JUnit 4, with a fresh Profile
 * built before each test so no state carries between tests. Password bytes are compared with the
 * static assertEqualArrays helper from the package's TestCase. hasEncryptedPassword is expected to
 * be true for a one-byte array and false for a new profile, a null array and an empty array.
 */
package com.dalvivik.tests;

import com.dalvivik.Profile;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ProfileTests {
    Profile p;
    
    @Before
    public void setUp() throws Exception {
        p = new Profile();
    }
    
    @Test
    public void shouldBeAbleToSetAndGetUsername() {
        p.setUsername("test");
        Assert.assertEquals("test", p.getUsername());
    }

    @Test
    public void shouldBeAbleToSetAndGetEncryptedPassword() {
        byte[] pw = new byte[] {(byte)0xAB, (byte)0xCD};
        p.setEncryptedPassword(pw);
        TestCase.assertEqualArrays(pw, p.getEncryptedPassword());
    }
    
    /**
     * The getter must keep returning the original bytes after the caller zeroes its own array, so
     * the setter has to keep a separate copy; pwCopy holds the reference values that the zeroing
     * cannot reach.
     */
    @Test
    public void setEncryptedPasswordShouldNotLinkToOriginalCopy() {
        byte[] pw = new byte[] {(byte)0xAB, (byte)0xCD};
        byte[] pwCopy = new byte[] {(byte)0xAB, (byte)0xCD};
        TestCase.assertEqualArrays(pw, pwCopy);
        p.setEncryptedPassword(pw);
        TestCase.assertEqualArrays(pwCopy, p.getEncryptedPassword());
        
        // clear the original password
        Arrays.fill(pw, (byte)0);
        
        // p should still have its own copy after the original was zeroed
        TestCase.assertEqualArrays(pwCopy, p.getEncryptedPassword());
    }
    
    @Test
    public void hasEncryptedPasswordShouldReturnFalseWhenProfileIsNew() {
        // Builds its own Profile, shadowing the field, so that no setter has run on the instance
        // being checked.
        Profile p = new Profile();
        
        Assert.assertFalse(p.hasEncryptedPassword());
    }

    @Test
    public void hasEncryptedPasswordShouldReturnFalseWhenPasswordIsNull() {
        p.setEncryptedPassword(null);
        
        Assert.assertFalse(p.hasEncryptedPassword());
    }

    @Test
    public void hasEncryptedPasswordShouldReturnFalseWhenPasswordIsEmpty() {
        p.setEncryptedPassword(new byte[] {});
        
        Assert.assertFalse(p.hasEncryptedPassword());
    }

    @Test
    public void hasEncryptedPasswordShouldReturnTrueWhenPasswordIsNotEmpty() {
        p.setEncryptedPassword(new byte[] {(byte)0xAB});
        
        Assert.assertTrue(p.hasEncryptedPassword());
    }
}
