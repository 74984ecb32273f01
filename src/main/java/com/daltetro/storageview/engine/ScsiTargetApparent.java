/*
 * Plain holder for a target's name, SCSI type, TCP address and a map of LUN strings, all filled in
 * by setters after construction.
 */
package com.daltetro.storageview.engine;

import java.util.HashMap;
import java.util.Map;

public class ScsiTargetApparent {
    private String name, scsiType, tcpAddress;
    private Map<String, String> luns = new HashMap<String, String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScsiType() {
        return scsiType;
    }

    public void setScsiType(String scsiType) {
        this.scsiType = scsiType;
    }

    public String getTcpAddress() {
        return tcpAddress;
    }

    public void setTcpAddress(String tcpAddress) {
        this.tcpAddress = tcpAddress;
    }

    /**
     * Returns the live map rather than a copy, so callers add LUNs to it directly.
     */
    public Map<String, String> getLuns() {
        return luns;
    }
}
