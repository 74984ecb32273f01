/* Stand-in for VMware's vim25 client library, which no registry serves: only what this project calls. */
package com.vmware.vim25;

public class HostDiskDimensionsLba {
    private long block;
    private int blockSize;

    public long getBlock() {
        return block;
    }

    public int getBlockSize() {
        return blockSize;
    }
}
