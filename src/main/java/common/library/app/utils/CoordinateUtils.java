package common.library.app.utils;

import java.util.HashMap;
import java.util.Map;

public final class CoordinateUtils {

    /** Lower bounds of the latitude bands, each with its coefficients c0..c9 in BANDS below. */
    private static final double[] BAND_BOUNDS = {60, 45, 30, 15, 0};
    private static final double[][] BANDS = {
            {0.0008277824516172526, 111320.7020463578, 647795574.6671607, -4082003173.641316, 10774905663.51142, -15171875531.51559, 12053065338.62167, -5124939663.577472, 913311935.9512032, 67.5},
            {0.00337398766765, 111320.7020202162, 4481351.045890365, -23393751.19931662, 79682215.47186455, -115964993.2797253, 97236711.15602145, -43661946.33752821, 8477230.501135234, 52.5},
            {0.00220636496208, 111320.7020209128, 51751.86112841131, 3796837.749470245, 992013.7397791013, -1221952.21711287, 1340652.697009075, -620943.6990984312, 144416.9293806241, 37.5},
            {-0.0003441963504368392, 111320.7020576856, 278.2353980772752, 2485758.690035394, 6070.750963243378, 54821.18345352118, 9540.606633304236, -2710.55326746645, 1405.483844121726, 22.5},
            {-0.0003218135878613132, 111320.7020701615, 0.00369383431289, 823725.6402795718, 0.46104986909093, 2351.343141331292, 1.58060784298199, 8.77738589078284, 0.37238884252424, 7.45}};

    private CoordinateUtils() {
    }

    /**
     * BD-09 longitude and latitude to Baidu Mercator, as "x" and "y". The latitude is clamped to
     * [-74, 74], so the band above 75 is never reached and is left out.
     */
    public static Map<String, Double> lngLatToXY(double lng, double lat) {
        double absLat = Math.min(Math.abs(lat), 74);
        double[] c = BANDS[BANDS.length - 1];
        for (int i = 0; i < BAND_BOUNDS.length; i++) {
            if (absLat >= BAND_BOUNDS[i]) {
                c = BANDS[i];
                break;
            }
        }
        double x = c[0] + c[1] * Math.abs(lng);
        double t = absLat / c[9];
        double y = 0;
        for (int i = 8; i >= 3; i--) {
            y = (y + c[i]) * t;
        }
        y += c[2];
        Map<String, Double> map = new HashMap<>();
        map.put("x", lng < 0 ? -x : x);
        map.put("y", lat < 0 ? -y : y);
        return map;
    }
}
