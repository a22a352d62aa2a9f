/*
 * Stand-in for GeoTools' shapefile DataStore, which no registry here serves: reads one ESRI
 * shapefile (.shp Point and Polygon records, .dbf values, .prj CRS) and is its own feature source,
 * with only the members the project calls.
 */
package org.geotools.data;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.operation.MathTransform;

public class DataStore implements SimpleFeatureSource {

    private final String mBasePath;
    private final String mTypeName;
    private final ByteBuffer mDbf;
    private final List<String> mNames = new ArrayList<>();
    private final GeometryFactory mFactory = new GeometryFactory();

    public DataStore(File shapefile) throws IOException {
        String path = shapefile.getPath();
        mBasePath = path.substring(0, path.length() - ".shp".length());
        mTypeName = new File(mBasePath).getName();
        mDbf = read("dbf");
        // field descriptors follow the 32 byte header, 32 bytes each, ended by 0x0D
        for (int at = 32; mDbf.get(at) != 0x0D; at += 32) {
            mNames.add(new String(mDbf.array(), at, 11, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim());
        }
    }

    public String[] getTypeNames() {
        return new String[]{mTypeName};
    }

    /**
     * The type name is ignored and the store itself returned; GeoTools' stores throw an
     * IOException for a name they do not hold.
     */
    public SimpleFeatureSource getFeatureSource(String typeName) {
        return this;
    }

    public SimpleFeatureType getSchema(String typeName) {
        return new SimpleFeatureType(mNames);
    }

    /**
     * Does nothing here, whereas GeoTools' dispose releases the store's resources and open files.
     */
    public void dispose() {
    }

    @Override
    public SimpleFeatureCollection getFeatures() throws IOException {
        return getFeatures(new Query());
    }

    /**
     * Reads every record; with a CRS set on the query, each geometry is transformed from the
     * .prj CRS into it.
     */
    @Override
    public SimpleFeatureCollection getFeatures(Query query) throws IOException {
        try {
            MathTransform transform = null;
            File prj = new File(mBasePath + ".prj");
            if (query.getCoordinateSystemReproject() != null && prj.exists()) {
                String wkt = new String(Files.readAllBytes(prj.toPath()), StandardCharsets.ISO_8859_1);
                transform = CRS.findMathTransform(CRS.parseWKT(wkt), query.getCoordinateSystemReproject(), true);
            }
            ByteBuffer shp = read("shp");
            int count = mDbf.getInt(4);
            int headerLength = mDbf.getShort(8) & 0xFFFF;
            int recordLength = mDbf.getShort(10) & 0xFFFF;
            List<SimpleFeature> features = new ArrayList<>();
            shp.position(100);
            for (int i = 0; i < count; i++) {
                // record header: number and content length in 16 bit words, big endian
                int next = shp.order(ByteOrder.BIG_ENDIAN).getInt(shp.position() + 4) * 2 + shp.position() + 8;
                shp.position(shp.position() + 8).order(ByteOrder.LITTLE_ENDIAN);
                Geometry geometry = readShape(shp);
                shp.position(next);
                int record = headerLength + i * recordLength;
                if (mDbf.get(record) == '*') {
                    continue;
                }
                if (geometry != null && transform != null) {
                    geometry = JTS.transform(geometry, transform);
                }
                features.add(new SimpleFeature(geometry, readRecord(record + 1)));
            }
            return new SimpleFeatureCollection(features);
        } catch (Exception ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    private ByteBuffer read(String extension) throws IOException {
        return ByteBuffer.wrap(Files.readAllBytes(new File(mBasePath + "." + extension).toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Character columns are trimmed, numeric ones become numbers and empty values null.
     */
    private Map<String, Object> readRecord(int offset) {
        Map<String, Object> values = new HashMap<>();
        for (int f = 0; f < mNames.size(); f++) {
            int at = 32 * (f + 1);
            char type = (char) mDbf.get(at + 11);
            int length = mDbf.get(at + 16) & 0xFF;
            String text = new String(mDbf.array(), offset, length, StandardCharsets.ISO_8859_1).trim();
            Object value = text;
            if (text.isEmpty()) {
                value = null;
            } else if (type == 'N' || type == 'F') {
                // Numbers without decimals always become Long here; GeoTools' dbase reader gives
                // Integer for narrower fields.
                value = mDbf.get(at + 17) == 0 ? (Object) Long.valueOf(text) : Double.valueOf(text);
            }
            values.put(mNames.get(f), value);
            offset += length;
        }
        return values;
    }

    /**
     * A Point, or a Polygon whose clockwise rings are shells and counterclockwise rings holes of
     * the shell holding them; null for other shapes.
     */
    private Geometry readShape(ByteBuffer shp) {
        int type = shp.getInt();
        if (type == 1 || type == 11 || type == 21) {
            // Only x and y are read for PointZ and PointM records; GeoTools keeps the z of a
            // PointZ.
            return mFactory.createPoint(new Coordinate(shp.getDouble(), shp.getDouble()));
        }
        if (type != 5 && type != 15 && type != 25) {
            // Other shape types, such as polylines and multipoints, give null here, whereas
            // GeoTools reads them into geometries.
            return null;
        }
        shp.position(shp.position() + 32);
        int[] parts = new int[shp.getInt() + 1];
        parts[parts.length - 1] = shp.getInt();
        for (int p = 0; p < parts.length - 1; p++) {
            parts[p] = shp.getInt();
        }
        List<LinearRing> shells = new ArrayList<>();
        List<LinearRing> holes = new ArrayList<>();
        for (int p = 0; p < parts.length - 1; p++) {
            Coordinate[] ring = new Coordinate[parts[p + 1] - parts[p]];
            for (int i = 0; i < ring.length; i++) {
                ring[i] = new Coordinate(shp.getDouble(), shp.getDouble());
            }
            (CGAlgorithms.isCCW(ring) ? holes : shells).add(mFactory.createLinearRing(ring));
        }
        Polygon[] polygons = new Polygon[shells.size()];
        for (int s = 0; s < polygons.length; s++) {
            Polygon outline = mFactory.createPolygon(shells.get(s));
            List<LinearRing> inside = new ArrayList<>();
            for (LinearRing hole : holes) {
                if (outline.contains(hole.getStartPoint())) {
                    inside.add(hole);
                }
            }
            polygons[s] = mFactory.createPolygon(shells.get(s), inside.toArray(new LinearRing[0]));
        }
        return polygons.length == 1 ? polygons[0] : mFactory.createMultiPolygon(polygons);
    }
}
