/*
 * Pairs an X509Certificate with the file path it was read from, and derives a display name from
 * the subject's distinguished name. getCertificateFields splits a DN string on commas and then on
 * '='. It gathers the values of seven attribute names into comma-joined strings, and
 * removeLastComma tidies each one. toString uses the first CN value, falls back to the path, and
 * then to an empty string.
 */
package com.dalvivik;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Certificate {
    private X509Certificate mCertificate = null;
    private String mCertFilePath = null;
    
    public Certificate(X509Certificate cert, String path) {
        mCertificate = cert;
        mCertFilePath = path;
    }
    
    public X509Certificate getX509Certificate() {
		return mCertificate;
	}
    
    public String getCertFilePath() {
    	return mCertFilePath;
    }
    
    /**
     * Returns null for null or blank input. One trailing comma is dropped only when it is the very
     * last character, with no trim before the check, and the rest is trimmed; a blank result
     * becomes null. Example: "alice,bob," gives "alice,bob", and "," gives null.
     */
    private static String removeLastComma(String input) {
        if (null == input || input.trim().equals("")) {
            return null;
        }
        String tempString = null;
        if ((input.charAt(input.length() - 1)) == ',') {
            tempString = input.substring(0, input.length() - 1);
        }
        else {
            tempString = input.trim();
        }
        if (tempString.trim().equals("")) {
            tempString = null;
        }
        else {
            tempString = tempString.trim();
        }
        return tempString;
    }

    public static String[] getCertificateFields(String certStr) {
        StringBuffer CNfields = new StringBuffer();
        StringBuffer EMAILADDRESSfields = new StringBuffer();
        StringBuffer OUfields = new StringBuffer();
        StringBuffer Ofields = new StringBuffer();
        StringBuffer Lfields = new StringBuffer();
        StringBuffer STfields = new StringBuffer();
        StringBuffer Cfields = new StringBuffer();
        String temp = null;
        String token = null;
        // Null or blank input returns null rather than an array of seven nulls, so callers must
        // check for null before indexing.
        if (null == certStr || certStr.trim().equals("")) {
            return null;
        }
        // Splits on every comma, so a value that itself contains a comma is cut in two. A trailing
        // piece with no '=' is read as a name with no value and skipped.
        StringTokenizer attributeTokens = new StringTokenizer(certStr, ",", false);
        if (attributeTokens == null) {
            return null;
        }
        while (attributeTokens.hasMoreElements()) {
            temp = (String) attributeTokens.nextElement();
            if (null == temp) {
                continue;
            }
            temp = temp.trim();
            // StringTokenizer drops empty tokens and stops the value at the next '='. "CN=a=b"
            // yields the value "a", and "=x" yields the name "x" with no value, which is ignored.
            StringTokenizer nameValueTokens = new StringTokenizer(temp, "=", false);
            if (nameValueTokens == null || !nameValueTokens.hasMoreElements()) {
                continue;
            }
            token = (String) nameValueTokens.nextElement();
            if (null == token) {
                continue;
            }
            token = token.trim();
            String fieldValue = null;
            if (nameValueTokens.hasMoreElements()) {
                fieldValue = (String) nameValueTokens.nextElement();
            }
            // Names match exactly and case-sensitively; empty values and other attribute names are
            // ignored. Each kept value gets a trailing comma so repeats join: CN=a, CN=b builds
            // "a,b," before removeLastComma makes it "a,b".
            if (null != fieldValue && !fieldValue.trim().equals("")) {
                if (token.equals("EMAILADDRESS")) {
                    EMAILADDRESSfields.append(fieldValue + ",");
                }
                else if (token.equals("CN")) {
                    CNfields.append(fieldValue + ",");
                }
                else if (token.equals("OU")) {
                    OUfields.append(fieldValue + ",");
                }
                else if (token.equals("O")) {
                    Ofields.append(fieldValue + ",");
                }
                else if (token.equals("L")) {
                    Lfields.append(fieldValue + ",");
                }
                else if (token.equals("ST")) {
                    STfields.append(fieldValue + ",");
                }
                else if (token.equals("C")) {
                    Cfields.append(fieldValue + ",");
                }
            }
        }
        // The result always has seven entries in fixed order: 0 EMAILADDRESS, 1 CN, 2 OU, 3 O, 4
        // L, 5 ST, 6 C. An attribute that never appears gives null at its index.
        ArrayList fieldList = new ArrayList();
        fieldList.add(removeLastComma(EMAILADDRESSfields.toString()));
        fieldList.add(removeLastComma(CNfields.toString()));
        fieldList.add(removeLastComma(OUfields.toString()));
        fieldList.add(removeLastComma(Ofields.toString()));
        fieldList.add(removeLastComma(Lfields.toString()));
        fieldList.add(removeLastComma(STfields.toString()));
        fieldList.add(removeLastComma(Cfields.toString()));
        return (String[]) fieldList.toArray(new String[fieldList.size()]);
    }

    /**
     * For the subject "CN=Alice, O=Org" this returns "Alice". With no CN it returns the file path
     * if that is non-blank, otherwise "", so it never returns null.
     */
    public String toString() {
        String[] fields = null;
        if (null != mCertificate && mCertificate.getSubjectX500Principal() != null) {
            fields = getCertificateFields(mCertificate.getSubjectX500Principal().toString());
        }

        String subjectCN = null;
        try {
            // Index 1 is the CN slot; when several CN values were joined, only the first one
            // before a comma is used.
            String cnFields = (fields != null) ? fields[1] : null;
            if (cnFields != null) {
                StringTokenizer st = new StringTokenizer(cnFields, ",", false);
                if (st != null && st.hasMoreElements()) {
                    subjectCN = (String) st.nextElement();
                }
            }
        }
        catch (Exception exx) {
            // Any exception while picking the CN is treated as having no CN, so the path fallback
            // applies.
            subjectCN = null;
        }

        if (null == subjectCN || subjectCN.trim().equals("")) {
            subjectCN = null;
        }
        
        if (null != subjectCN) {
            return subjectCN;
        }
        else if (null != mCertFilePath && !mCertFilePath.trim().equals("")) {
            return mCertFilePath;	
        }
        else {
        	return "";
        }
    }

}
