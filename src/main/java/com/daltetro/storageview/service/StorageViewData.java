/*
 * Holds the result of one collection, or an error message, as the service writes it to
 * StorageView.dat through XStream under the "StorageViewData" alias. Every field is a plain bean
 * property, so XStream writes each one as an XML element and can read it back.
 */
package com.daltetro.storageview.service;

public class StorageViewData
{
    private String state;
    private long utcTimestamp;
    private String esx;
    private String loginName;
    private String error;
    /**
     * May be null when a model carries only an error; readers should check before iterating.
     */
    private HostDatastore[] hostDatastores;

    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public long getUtcTimestamp()
    {
        return utcTimestamp;
    }

    public void setUtcTimestamp(long utcTimestamp)
    {
        this.utcTimestamp = utcTimestamp;
    }

    public HostDatastore[] getHostDatastores()
    {
        return hostDatastores;
    }

    public void setHostDatastores(HostDatastore[] hostDatastores)
    {
        this.hostDatastores = hostDatastores;
    }

    public void setEsx(String esx)
    {
        this.esx = esx;
    }

    public String getEsx()
    {
        return esx;
    }

    public void setLoginName(String loginName)
    {
        this.loginName = loginName;
    }

    public String getLoginName()
    {
        return loginName;
    }

    public String getError()
    {
        return error;
    }

    public void setError(String error)
    {
        this.error = error;
    }
}
