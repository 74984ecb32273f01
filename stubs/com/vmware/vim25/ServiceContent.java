/* Stand-in for VMware's vim25 client library, which no registry serves: only what this project calls. */
package com.vmware.vim25;

public class ServiceContent {
    private AboutInfo about;
    private ManagedObjectReference rootFolder;
    private ManagedObjectReference propertyCollector;
    private ManagedObjectReference perfManager;
    private ManagedObjectReference sessionManager;

    public AboutInfo getAbout() {
        return about;
    }

    public ManagedObjectReference getRootFolder() {
        return rootFolder;
    }

    public ManagedObjectReference getPropertyCollector() {
        return propertyCollector;
    }

    public ManagedObjectReference getPerfManager() {
        return perfManager;
    }

    public ManagedObjectReference getSessionManager() {
        return sessionManager;
    }
}
