/*
 * Stand-in for GeoTools' JTS utilities, which no registry here serves: transforms a geometry's
 * coordinates.
 */
package org.geotools.geometry.jts;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateFilter;
import com.vividsolutions.jts.geom.Geometry;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

public class JTS {

    /**
     * Returns a copy of the geometry with every coordinate transformed once.
     */
    public static Geometry transform(Geometry geometry, MathTransform transform) throws TransformException {
        Geometry result = (Geometry) geometry.clone();
        Set<Coordinate> coordinates = Collections.newSetFromMap(new IdentityHashMap<>());
        result.apply((CoordinateFilter) coordinates::add);
        double[] point = new double[2];
        for (Coordinate c : coordinates) {
            point[0] = c.x;
            point[1] = c.y;
            transform.transform(point, 0, point, 0, 1);
            c.x = point[0];
            c.y = point[1];
        }
        result.geometryChanged();
        return result;
    }
}
