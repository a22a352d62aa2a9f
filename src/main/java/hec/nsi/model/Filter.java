package hec.nsi.model;

import com.vividsolutions.jts.geom.Geometry;

import java.util.Map;

/**
 * An interface for an object that filters feature points based on values of the
 * point and its attributes.
 *
 */
public interface Filter {

    /**
     * determine if the point passes the filter
     *
     * @param pt The Feature point to evaluate
     * @param attributes a Map of database columns and their associated values
     * for the point
     * @return true if the point passes the filter, false if not.
     */
    boolean accept(Geometry pt, Map<DatabaseColumns, String> attributes);
}
