package com.daltetro.storageview.service;

/**
 * A VM of StorageView.dat (alias VirtualMachine) with its storage throughput.
 */
public class VirtualMachine
{
    private String uuid;
    private String name;
    /**
     * A boxed Double, so getThroughput returns null until setThroughput is called.
     */
    private Double throughput;

    public VirtualMachine(String uuid, String name)
    {
        this.uuid = uuid;
        this.name = name;
    }

    public Double getThroughput()
    {
        return throughput;
    }

    public void setThroughput(double throughput)
    {
        this.throughput = throughput;
    }
}
