/* Stand-in for VMware's vim25 client library, which no registry serves: only what this project calls. */
package com.vmware.vim25;

import java.net.URL;

import javax.xml.rpc.ServiceException;

/**
 * Hands back a port that answers from the inventory file of the address's host (see InventoryPort)
 * instead of a vCenter or ESX server.
 */
public class VimServiceLocator {
    /**
     * Ignored; Axis would keep sessions.
     */
    public void setMaintainSession(boolean maintainSession) {
    }

    public VimPortType getVimPort(URL url) throws ServiceException {
        return new InventoryPort(url);
    }
}
