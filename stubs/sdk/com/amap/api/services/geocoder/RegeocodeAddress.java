// Stand-in for the AMap search SDK's RegeocodeAddress. Having no address data, the stand-in names the
// places after the coordinates: the province after the 1-degree cell, the city after the 0.1-degree
// cell, the district after the 0.01-degree cell and the one nearby place after the point itself, e.g.
// "Province 22N 114E, ", "City 22.5N 113.9E, ", "District 22.54N 113.95E, ", "Place 22.5431N 113.9532E"
// (the parts end in ", " as callers join them without a separator).
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class RegeocodeAddress {
    private final String province;
    private final String city;
    private final String district;
    private final List<PoiItem> pois;

    RegeocodeAddress(LatLonPoint point) {
        province = "Province " + cell(point, 0) + ", ";
        city = "City " + cell(point, 1) + ", ";
        district = "District " + cell(point, 2) + ", ";
        pois = Collections.singletonList(new PoiItem("Place " + cell(point, 4)));
    }

    /** The cell of the given size (decimals of a degree) holding the point, e.g. 22.54N 113.95E. */
    private static String cell(LatLonPoint point, int decimals) {
        return degrees(point.getLatitude(), decimals, "N", "S") + " " + degrees(point.getLongitude(), decimals, "E", "W");
    }

    private static String degrees(double value, int decimals, String positive, String negative) {
        double scale = Math.pow(10, decimals);
        return String.format(Locale.US, "%." + decimals + "f", Math.floor(Math.abs(value) * scale + 1e-6) / scale)
                + (value < 0 ? negative : positive);
    }

    public String getFormatAddress() {
        return province + city + district + pois.get(0).getTitle();
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public List<PoiItem> getPois() {
        return pois;
    }
}
