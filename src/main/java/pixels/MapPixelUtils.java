package pixels;

/**
 * Converts ground distances, as measured from screen pixels with TileSystem.GroundResolution, back
 * into degrees.
 */
public abstract class MapPixelUtils {

    /**
     * Degrees of latitude spanned by the given distance in metres north or south of the given
     * latitude. A degree of latitude is about 110.6 km at the equator and 111.7 km at the poles
     * (WGS 84).
     */
    public static double pixelsToDegrees(int meters, double latitude) {
        double radians = Math.toRadians(latitude);
        double metersPerDegree = 111132.954 - 559.822 * Math.cos(2 * radians) + 1.175 * Math.cos(4 * radians);
        return meters / metersPerDegree;
    }
}
