/*
 * Holds one saved connection profile and a static registry of loaded profiles, keyed and sorted by
 * server. loadSavedProfiles fetches profiles from the control instance, makes the first one the
 * default and refills the registry. Until it has run with a non-empty result, getByServer finds
 * nothing, getDefaultProfile returns null and iterator yields no values. Profiles are equal and
 * ordered by server alone.
 */
package com.dalvivik;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Logger;

public class Profile implements Comparable
{
    private String server;
    
    private String username;
    
    private String password;
    
    private String portal;
    
    /**
     * Keyed by the server string. A later profile with the same server replaces an earlier one,
     * and iteration follows server order.
     */
    private static TreeMap profiles = new TreeMap();
    
    private static Profile defaultProfile = null;
    
    private static final Logger logger = Logger.getLogger(Profile.class.getName());
    
    public String toClearString()
    {
        // portal must not be null. Example: server a, username b and an empty portal give a:b:x:x;
        // the password field is always written as x.
        return server + ':' + username + ':' + "x" + ':' + (portal.length()==0?"x":portal);
    }
    
    public String toString()
    {
            return server;
    }

    public static Profile getByServer(String serverKey)
    {
        return (Profile)profiles.get(serverKey);
    }

    public static Profile getDefaultProfile()
    {
        return defaultProfile;
    }

    public static Iterator iterator()
    {
        if (profiles != null)
            return profiles.values().iterator();
        else
            return null;
    }

    public static Profile[] loadSavedProfiles() throws IOException
    {
        Profile[] profs = VirtualAssistControl.getInstance().loadSavedProfiles();
        // A null or empty result leaves the previous default and registry as they were, and is
        // still returned.
        if(null != profs && profs.length > 0)
        {
            defaultProfile = profs[0];
            profiles.clear();
            for(int i=0; i<profs.length; i++)
            {
                profiles.put(profs[i].getServer(), profs[i]);
            }
        }
        return profs;
    }


    /**
     * @return Returns the server.
     */
    public String getServer()
    {
        return server;
    }

    /**
     * @param server The server to set.
     */
    public void setServer(String server)
    {
        this.server = server;
    }

    /**
     * @return Returns the username.
     */
    public String getUsername()
    {
        return username;
    }

    /**
     * @param username The username to set.
     */
    public void setUsername(String username)
    {
        this.username = username;
    }

    /**
     * @return Returns the password.
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * @param password The password to set.
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * @return Returns the portal.
     */
    public String getPortal()
    {
        return portal;
    }

    /**
     * @param portal The portal to set.
     */
    public void setPortal(String portal)
    {
        this.portal = portal;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof Profile))
            return false;
        else
            return compareTo(obj) == 0;
    }

    public int compareTo(Object obj)
    {
        // Throws ClassCastException for a non-Profile and NullPointerException when either server
        // is null.
        return server.compareTo(((Profile)obj).server);
    }
    
}
