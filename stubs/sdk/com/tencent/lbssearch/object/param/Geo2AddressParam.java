// Stand-in for the Tencent LBS search SDK's Geo2AddressParam: a coordinates-to-address request.
package com.tencent.lbssearch.object.param;

import com.tencent.lbssearch.object.Location;

public class Geo2AddressParam {
    public Location location;

    public Geo2AddressParam location(Location location) {
        this.location = location;
        return this;
    }

    /** Accepted for the SDK's shape; the stand-in's answer carries no place list. */
    public Geo2AddressParam get_poi(boolean getPoi) {
        return this;
    }
}
