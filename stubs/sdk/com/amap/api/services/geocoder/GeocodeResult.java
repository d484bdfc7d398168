// Stand-in for the AMap search SDK's GeocodeResult (address to coordinates). The stand-in never
// produces one: the app only searches coordinates to addresses.
package com.amap.api.services.geocoder;

public class GeocodeResult {
    private GeocodeResult() {
    }
}
