/*
 * Mutable holder for client-certificate authentication state: the offered certificates, the one
 * chosen, a password string and an operation code. Each field is read and written only through
 * plain accessors, so callers decide the order of calls. The operation code starts at
 * CERT_OPT_NOOP (-1); 0 and 1 stand for add and delete.
 */
package com.dalvivik;

public class CertAuthInfo {
    private Certificate[] mClientCertificates = null;
    private Certificate mSelectedClientCertificate = null;
    private String mPassword = null;
    /**
     * These three codes are public static but not final, so any code can reassign them; mCertOpt
     * copies whatever CERT_OPT_NOOP holds when each object is built.
     */
    public static byte CERT_OPT_NOOP = -1;
    public static byte CERT_OPT_ADD = 0;
    public static byte CERT_OPT_DEL = 1;
    private byte mCertOpt = CERT_OPT_NOOP;

	/**
	 * Sets the list of client certificates for authentication.
	 * @param certificates The available client certificates.
	 */
	public void setClientCertificates(Certificate[] certificates) {
		mClientCertificates = certificates;
	}
    
    public Certificate[] getClientCertificates() {
    	return mClientCertificates;
    }
	
	public void setSelectedClientCertificate(Certificate certificate) {
		mSelectedClientCertificate = certificate;
	}
    
    public Certificate getSelectedClientCertificate() {
    	return mSelectedClientCertificate;
    }
    
    public void setPassword(String password) {
    	mPassword = password;
    }
    
    public String getPassword() {
    	return mPassword;
    }
    
    public void setCertOpt(byte certOpt) {
    	mCertOpt = certOpt;
    }
    
    public byte getCertOpt() {
    	return mCertOpt;
    }
}
