package com.daltetro.storageview.service;

/**
 * A host/datastore pair of StorageView.dat (alias HostDatastore): its latency and the VMs on it.
 */
public class HostDatastore
{
    private Host host;
    private Datastore datastore;
    /**
     * This is a primitive, so a pair whose latency is never set reads 0.0. The service test
     * requires every written latency to be above 0.
     */
    private double latency;
    /**
     * Stored as given, not copied. The written model lists VMs by throughput, largest first, and
     * the list may be empty.
     */
    private VirtualMachine[] vms;

    public Host getHost()
    {
        return host;
    }

    public void setHost(Host host)
    {
        this.host = host;
    }

    public Datastore getDatastore()
    {
        return datastore;
    }

    public void setDatastore(Datastore datastore)
    {
        this.datastore = datastore;
    }

    public void setLatency(double latency)
    {
        this.latency = latency;
    }

    public void setVms(VirtualMachine[] vms)
    {
        this.vms = vms;
    }
}
