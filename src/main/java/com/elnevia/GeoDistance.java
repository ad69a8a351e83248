/*
 * Computes great-circle distances in meters between two latitude/longitude points given in
 * degrees. distanceMeters uses the haversine form, and angularDistance uses an atan2 of cross and
 * dot terms.
 */
package com.elnevia;

import com.elnevia.common.LatLng;

public class GeoDistance
{
    public static double distanceMeters(LatLng a, LatLng b)
    {
        double dLat = (b.lat - a.lat) * Math.PI / 180.0D;
        double dLon = (b.lng - a.lng) * Math.PI / 180.0D;
        // Twice an Earth radius of 6371 km, expressed in meters, so atan2 yields the half-angle
        // and this product gives the full arc length.
        double em = 6371.0D * 2000.0D;
        double u = haversineTerm(dLat);
        double v = cosDegrees(a.lat) * cosDegrees(b.lat) * haversineTerm(dLon);
        double h = u + v;
        assert (h < 1.001D);
        // Rounding can push h slightly above 1 for near-antipodal points; clamping keeps 1 - h
        // from going negative under the square root.
        if (h > 1.0D) {
            h = 1.0D;
        }
        return em * Math.atan2(Math.sqrt(h), Math.sqrt(1.0D - h));
    }

    public static double angularDistance(LatLng a, LatLng b)
    {
        double lat1 = a.lat;
        double lon1 = a.lng;
        double lat2 = b.lat;
        double lon2 = b.lng;

        double sinLat1 = sinDegrees(lat1);
        double cosLat1 = cosDegrees(lat1);
        double sinLat2 = sinDegrees(lat2);
        double cosLat2 = cosDegrees(lat2);

        double lonDiff = lon2 - lon1;
        double sinLonDiff = sinDegrees(lonDiff);
        double cosLonDiff = cosDegrees(lonDiff);

        // y and x are the two components of the cross term, and part2 is the dot term, so atan2
        // stays accurate for both very short and near-antipodal separations.
        double y = cosLat1 * sinLat2 - sinLat1 * cosLat2 * cosLonDiff;
        double x = cosLat2 * sinLonDiff;
        double part1 = Math.sqrt(x * x + y * y);

        double part2 = sinLat1 * sinLat2 + cosLat1 * cosLat2 * cosLonDiff;

        // Despite its name, this method returns meters: it scales the angle by 6371000.
        return 6371000.0D * Math.atan2(part1, part2);
    }

    private static double cosDegrees(double a) { return Math.cos(Math.PI * a / 180.0D); }

    private static double sinDegrees(double a) { return Math.sin(Math.PI * a / 180.0D); }

    private static double haversineTerm(double a) { double s = Math.sin(a / 2.0D); return s * s; }
}
