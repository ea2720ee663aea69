/*
 * Checks that SecurePasswordField keeps plaintext out of getText while getPassword and
 * getPasswordLength still see the typed text. A new field is made before each test and dropped
 * after it.
 */
package com.dalvivik.tests;

import com.dalvivik.gui.SecurePasswordField;

import java.util.Arrays;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SecurePasswordFieldTest {
    SecurePasswordField field = null;
    
    @Before
    public void setUp() throws Exception {
        field = new SecurePasswordField();
    }

    @After
    public void tearDown() throws Exception {
        field = null;
    }

    @Test
    public void getTextShouldNotReturnPlaintext() {
        field.setText("Hello");
        
        String text = field.getText();
        Assert.assertEquals(5, text.length());
        // getText gives one char per typed char, each equal to 0x2022, so "Hello" yields five such
        // chars and none of the letters.
        for (int i = 0; i < text.length(); ++i) {
            Assert.assertEquals(0x2022, text.charAt(i));
        }
    }

    @Test
    public void getPasswordShouldReturnPlaintext() {
        field.setText("Hello");
        
        Assert.assertArrayEquals("Hello".toCharArray(), field.getPassword());
    }
    
    @Test
    public void getPasswordShouldReturnACopy() {
        field.setText("Hello");
        
        char[] result = field.getPassword();
        Assert.assertArrayEquals("Hello".toCharArray(), field.getPassword());
        // Zeroing the returned array must leave the field's contents unchanged, which holds only
        // if each call hands back its own array.
        Arrays.fill(result, (char)0);
        Assert.assertArrayEquals("Hello".toCharArray(), field.getPassword());
    }
    
    @Test
    public void getPasswordLengthShouldReturnZeroForEmptyPassword() {
        Assert.assertEquals(0, field.getPasswordLength());
    }
    
    @Test
    public void getPasswordLengthShouldReturnCorrectLengthForNonEmptyPassword() {
        field.setText("foobar");
        
        Assert.assertEquals(6, field.getPasswordLength());
    }
    
}
