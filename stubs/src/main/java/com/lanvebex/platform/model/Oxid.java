// Stand-in of the platform's object identifier: it holds the physicalid.
package com.lanvebex.platform.model;

public class Oxid {

    private final String physicalid;

    public Oxid(String physicalid) {
        this.physicalid = physicalid;
    }

    public String getPhysicalid() {
        return physicalid;
    }
}
