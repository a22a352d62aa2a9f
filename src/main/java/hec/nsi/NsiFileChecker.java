/*
 * Checks that a chosen shapefile's schema has a field for every DatabaseColumns name, the same
 * names the importer reads. All missing names are collected, the store is disposed, and then one
 * IOException listing them is thrown; the method returns normally when none is missing.
 */
package hec.nsi;

import hec.nsi.model.DatabaseColumns;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.geotools.data.DataStore;
import org.geotools.data.FileDataStoreFinder;
import org.opengis.feature.simple.SimpleFeatureType;

public class NsiFileChecker {
    public void checkFile(File f) throws Exception {
        if(f == null)
            throw new IOException("Invalid file selected.");

        DataStore data = FileDataStoreFinder.getDataStore(f);
        // Only the schema of the first type name is checked, the same type the importer reads.
        SimpleFeatureType schema = data.getSchema(data.getTypeNames()[0]);
        List<String> invalidColumnNames = new ArrayList<>();

        for(DatabaseColumns databaseColumns : DatabaseColumns.values()) {
            if(schema.getDescriptor(databaseColumns.getName()) == null)
                invalidColumnNames.add(databaseColumns.getName());
        }

        // Disposing before the error is built means a failed check does not leave the store open.
        data.dispose();

        if(!invalidColumnNames.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append("The selected shapefile, ").append(f.getAbsolutePath()).append("\n");
            builder.append("is invalid because it does not contain the following columns:\n");

            for(String cName : invalidColumnNames)
                builder.append(cName+"\n");

            throw new IOException(builder.toString());
        }
    }
}
