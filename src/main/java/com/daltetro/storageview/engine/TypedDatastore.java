package com.daltetro.storageview.engine;

/**
 * A datastore as the engine sees it: its type (VMFS, NFS), NFS server and first VMFS extent.
 */
public class TypedDatastore {
    /**
     * A plain holder with no checks, so any field may be null. EngineTest leaves firstExtent null
     * for NFS datastores.
     */
    private String id, type, remoteHost, firstExtent;

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public String getFirstExtent() {
        return firstExtent;
    }

    public void setFirstExtent(String firstExtent) {
        this.firstExtent = firstExtent;
    }
}
