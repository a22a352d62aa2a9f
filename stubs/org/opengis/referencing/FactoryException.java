/*
 * Stand-in for the FactoryException of GeoTools' GeoAPI, which no registry here serves: a CRS
 * that can't be parsed or transformed.
 */
package org.opengis.referencing;

public class FactoryException extends Exception {

    public FactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
