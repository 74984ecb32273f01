/* Stand-in for VMware's vim25 client library, which no registry serves: only what this project calls. */
package com.vmware.vim25;

import java.rmi.RemoteException;

public interface VimPortType {
    ServiceContent retrieveServiceContent(ManagedObjectReference serviceInstance) throws RemoteException;

    void login(ManagedObjectReference sessionManager, String userName, String password, String locale)
            throws RemoteException;

    void logout(ManagedObjectReference sessionManager) throws RemoteException;

    ObjectContent[] retrieveProperties(ManagedObjectReference collector, PropertyFilterSpec[] specSet)
            throws RemoteException;

    PerfEntityMetricBase[] queryPerf(ManagedObjectReference perfManager, PerfQuerySpec[] querySpec)
            throws RemoteException;
}
