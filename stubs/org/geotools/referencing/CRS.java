/*
 * Stand-in for GeoTools' CRS, which no registry here serves: hands the work to Apache SIS.
 */
package org.geotools.referencing;

import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

public class CRS {

    public static CoordinateReferenceSystem parseWKT(String wkt) throws FactoryException {
        try {
            return org.apache.sis.referencing.CRS.fromWKT(wkt);
        } catch (org.opengis.util.FactoryException ex) {
            throw new FactoryException(ex.getMessage(), ex);
        }
    }

    public static MathTransform findMathTransform(CoordinateReferenceSystem source, CoordinateReferenceSystem target, boolean lenient) throws FactoryException {
        try {
            // The lenient flag is ignored, where GeoTools uses it to allow missing datum shifts.
            return org.apache.sis.referencing.CRS.findOperation(source, target, null).getMathTransform();
        } catch (org.opengis.util.FactoryException ex) {
            throw new FactoryException(ex.getMessage(), ex);
        }
    }
}
