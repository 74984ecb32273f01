/* Stand-in for VMware's vim25 client library, which no registry serves: only what this project calls. */
package com.vmware.vim25;

import org.apache.axis.AxisFault;

/** A fault of the server, thrown as the Axis client throws it. */
public class InvalidLogin extends AxisFault {
    public InvalidLogin() {
        super("InvalidLogin");
    }
}
