package com.daltetro.storageview.service;

/**
 * A datastore of StorageView.dat (alias Datastore): its inventory id and name.
 */
public class Datastore
{
    private String uuid;
    private String name;

    /**
     * Neither argument is checked; tests tell datastores apart by uuid.
     */
    public Datastore(String uuid, String name)
    {
        this.uuid = uuid;
        this.name = name;
    }

    public String getUuid()
    {
        return uuid;
    }
}
