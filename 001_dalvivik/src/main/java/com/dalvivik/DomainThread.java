package com.dalvivik;

import javax.swing.JComboBox;

/*
 * DomainThread
 *
 * Placeholder thread for retrieving the domain list; retrieval is not implemented.
 */
class DomainThread extends Thread {
    JComboBox domainBox;
    String sslvpnAddr;
    StringBuffer domainList;
    
    /**
     * Only stores the arguments. Nothing runs until start() is called.
     */
    public DomainThread(JComboBox comboBox, String sslvpnAddress) {
        domainBox = comboBox;
        sslvpnAddr = sslvpnAddress;
    }
    
    public void run() {
        // checkAddrReachable always returns true, so getDomainList always runs.
        if (checkAddrReachable()) {
            getDomainList();
        }
    }
    
    private void getDomainList() {
    }

    private boolean checkAddrReachable() {
        return true;
    }
}
