package com.daltetro.storageview.service;

/**
 * A host of StorageView.dat (alias Host): its inventory id and name.
 */
public class Host
{
    private String uuid;
    private String name;

    /**
     * Neither argument is checked; tests tell hosts apart by uuid.
     */
    public Host(String uuid, String name)
    {
        this.uuid = uuid;
        this.name = name;
    }

    public String getUuid()
    {
        return uuid;
    }
}
