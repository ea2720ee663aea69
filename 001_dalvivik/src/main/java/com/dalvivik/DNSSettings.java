/*
 * Plain holder for two DNS server strings and a fixed array of 32 suffix slots. hasSuffixes
 * returns true as soon as any slot is non-null, whatever its position.
 */
package com.dalvivik;

/**
 * Holds DNS server and suffix settings.
 */
public class DNSSettings {
    public static final int MAX_DNS_SUFFIXES = 32;

    public String server1;
    public String server2;
    public String[] suffixes = new String[MAX_DNS_SUFFIXES];

    public boolean hasSuffixes() {
        for (int i = 0; i < suffixes.length; i++) {
            if (null != suffixes[i]) {
                return true;
            }
        }
        return false;
    }
}
