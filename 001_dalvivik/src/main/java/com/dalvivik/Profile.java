/*
 * A saved connection profile, together with static indexes of all profiles loaded from the native
 * store. loadSavedProfiles fetches the array through the control singleton, takes its first entry
 * as the default, and rebuilds two maps: one keyed by display string and one keyed by server.
 * getByServer checks the display-string map first, then the server map. Ordering and equality
 * depend only on the server name.
 */
package com.dalvivik;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeMap;

public class Profile implements Comparable<Profile> {
    private String server;
    private String username;
    private byte[] encryptedPassword;
    private String domain;
    private int trustcert;
    
    /**
     * Keyed by toString(), for example "host1(bob@corp)"; shared across all callers.
     */
    private static TreeMap<String, Profile> profiles = new TreeMap<String, Profile>();
    /**
     * Keyed by server alone, so when two loaded profiles share a server, the later one in the
     * array wins.
     */
    private static TreeMap<String, Profile> profiles_server = new TreeMap<String, Profile>();
    private static Profile defaultProfile = null;

    /**
     * Shows a fixed "x" in place of the password, and null fields print as "null", for example
     * "host1:null:x:null".
     */
    public String toClearString() {
        return server + ':' + username + ":x:" + domain;
    }

    /**
     * The user appears only together with a non-empty domain. Server host1, user bob and domain
     * corp give "host1(bob@corp)"; with no domain the result is "host1" even if a user is set; a
     * domain alone gives "host1(corp)".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(server);
        if (username != null && 
            username.length() > 0 && 
            domain != null && 
            domain.length() > 0 ) {
            sb.append("(");
            sb.append(username);
            sb.append("@");
            sb.append(domain);
            sb.append(")");
        } else if(domain != null && 
            domain.length() > 0 ) {
            sb.append("(");
            sb.append(domain);
            sb.append(")");
        }
        return sb.toString();
    }
    
    public static Profile getByServer(String key) {
        Profile p = null;
        p = profiles.get(key);
        // The display-string key is tried first, so a plain server name resolves through the
        // second map.
        if ( null == p ) {  //oops, not found, let's look one more time...
            p = profiles_server.get(key);
        }
        return p;
    }

    public static Profile getDefaultProfile() {
        return defaultProfile;
    }

    public static Iterator<Profile> iterator() {
        if (profiles != null)
            return profiles.values().iterator();
        else            
            return null;
    }

    public static Profile[] loadSavedProfiles() 
        throws IOException {
        Profile[] pp = NetExtenderControl.getInstance().loadSavedProfiles();
        // A null or empty result leaves the existing maps and default untouched; otherwise both
        // maps are cleared and refilled from the new array.
        if ( pp != null && pp.length > 0 ) {
           defaultProfile = pp[0]; 
           profiles.clear();
           profiles_server.clear();
           for( int jj = 0; jj < pp.length; jj++ ) {
                profiles.put( pp[jj].toString(), pp[jj]);
                profiles_server.put( pp[jj].server, pp[jj]);
           }
        }
        return pp;
    }

    public static void deleteAllSavedProfiles() {
        NetExtenderControl.getInstance().deleteAllSavedProfiles();
    }
    
    public String getServer() {
        return server;
    }
    
    public void setServer(String server) {
        this.server = server;
    }
    
    public String getUsername() {
        return username;
    }
    
    public void setUsername(String username) {
        this.username = username;
    }
    
    public byte[] getEncryptedPassword() {
        return encryptedPassword;
    }

    /**
     * Zeroes the old array before replacing it and stores a private copy, so later changes to the
     * caller's array do not reach this profile. getEncryptedPassword returns this internal array
     * itself.
     */
    public void setEncryptedPassword(byte[] encryptedPassword) {
        if (this.encryptedPassword != null)
            Arrays.fill(this.encryptedPassword, (byte) 0);
        
        if (encryptedPassword == null)
            this.encryptedPassword = null;
        else {
            this.encryptedPassword = new byte[encryptedPassword.length];
            System.arraycopy(encryptedPassword, 0, this.encryptedPassword, 0, encryptedPassword.length);
        }
    }

    /**
     * An empty array counts the same as no password.
     */
    public boolean hasEncryptedPassword() { 
        if (encryptedPassword == null || encryptedPassword.length <= 0)
            return false;
        return true;
    }
    
    public String getDomain() {
        return domain;
    }
    
    public void setDomain(String domain) {
        this.domain = domain;
    }
    
    /**
     * @return the trustcert
     */
    public int getTrustcert() {
        return trustcert;
    }

    /**
     * @param trustcert the trustcert to set
     */
    public void setTrustcert(int trustcert) {
        this.trustcert = trustcert;
    }

    /**
     * Two profiles with the same server are equal whatever their user, domain or password.
     */
    public boolean equals(Object obj) {
        if ( !(obj instanceof Profile) )
            return false;
        return this.compareTo((Profile)obj) == 0;
    }

    /**
     * Throws NullPointerException if either profile's server is null.
     */
    public int compareTo(Profile profile) {
        return this.server.compareTo(profile.server);
    }

    @Override
    protected void finalize() throws Throwable {
        // Clears the password bytes when the object is finalized; when that happens is up to the
        // garbage collector.
        if (encryptedPassword != null) {
            Arrays.fill(encryptedPassword, (byte) 0);
            encryptedPassword = null;
        }
        super.finalize();
    }
    
    
}
