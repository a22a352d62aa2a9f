/*
 * Runs an import from the command line the way a host program would. Arguments before the first
 * "--" name study area shapefiles, and those after it name NSI shapefiles; both lists feed the two
 * data source controllers and the panel. The panel is shown in a confirm dialog until saveData
 * accepts it or the user cancels. The chosen study area's polygons are then unioned into one
 * geometry, and its .prj text serves as both input and output CRS. The importer gets a writer that
 * prints each structure and a callback that prints the outcome and exits.
 */
package hec.nsi.example;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import hec.nsi.NationalStructureInventoryImporter;
import hec.nsi.datasource.DataSourceController;
import hec.nsi.datasource.file.FileDataSourceController;
import hec.nsi.datasource.web.NsiWebServiceDataDataController;
import hec.nsi.model.DatabaseColumns;
import hec.nsi.model.SimpleProgressPublisher;
import hec.nsi.model.filters.ShapefileFilter;
import hec.nsi.ui.NsiImportPanel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.geotools.data.DataStore;
import org.geotools.data.FileDataStoreFinder;
import org.geotools.data.simple.SimpleFeatureIterator;

/**
 * Does the host program's part: shows NsiImportPanel with the file and the web data source, then
 * imports the chosen source's structures inside the chosen study area into an inventory that
 * prints them. Arguments: study area polygon shapefiles, then "--" and the NSI shapefiles offered
 * by the file data source.
 */
public class NsiImportExample {

    public static void main(String[] args) throws IOException {
        List<String> arguments = Arrays.asList(args);
        // Without a "--" the separator lies past the last index, so every argument is a study area
        // and the file source gets no shapefiles. For "a.shp -- n.shp" it is 1: a.shp goes to
        // studyAreas and n.shp to nsiFiles; only the first "--" splits, and a later one is taken
        // as a file name.
        int separator = arguments.contains("--") ? arguments.indexOf("--") : args.length;
        List<File> studyAreas = new ArrayList<>();
        List<File> nsiFiles = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            // The separator itself belongs to neither list.
            if (i != separator) {
                (i < separator ? studyAreas : nsiFiles).add(new File(args[i]));
            }
        }
        List<DataSourceController> controllers = Arrays.asList(new FileDataSourceController(nsiFiles), new NsiWebServiceDataDataController(studyAreas));
        NsiImportPanel panel = new NsiImportPanel(controllers, studyAreas);
        panel.setNationalStructureInventoryName("NSI Structures");
        // Cancel, closing the dialog or any answer but OK ends the process; when saveData throws,
        // its message is shown and the same panel, entries kept, is offered again.
        while (true) {
            if (JOptionPane.showConfirmDialog(null, panel, "Import NSI Structures", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
                System.exit(0);
            }
            try {
                panel.saveData();
                break;
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }

        // the study area's CRS is also the output CRS, as a host's own map CRS would be
        File studyArea = panel.getSelectedStudyAreaShapefile();
        // The .prj is found by swapping a final ".shp" in the path for ".prj"; if that file is
        // absent, readAllBytes throws and main ends with the IOException.
        String wkt = new String(Files.readAllBytes(Paths.get(studyArea.getPath().replaceFirst("\\.shp$", ".prj"))));
        DataStore store = FileDataStoreFinder.getDataStore(studyArea);
        List<Geometry> geometries = new ArrayList<>();
        // Only the store's first type name is read; the iterator is closed before the store is
        // disposed.
        SimpleFeatureIterator features = store.getFeatureSource(store.getTypeNames()[0]).getFeatures().features();
        while (features.hasNext()) {
            geometries.add((Geometry) features.next().getDefaultGeometry());
        }
        features.close();
        store.dispose();
        // union merges every feature of the study area into one geometry, so overlapping polygons
        // count once and the importer sees a single area.
        Geometry geometry = new GeometryFactory().buildGeometry(geometries).union();

        String name = panel.getNationalStructureInventoryName();
        NationalStructureInventoryImporter.DataWriter inventory = new NationalStructureInventoryImporter.DataWriter() {
            @Override
            public String getManagerName() {
                return name;
            }

            @Override
            public void writeData(Geometry point, Map<DatabaseColumns, String> attributes) {
                // Each structure prints as the geometry's WKT followed by name=value pairs in
                // DatabaseColumns order; a column absent from the map prints as null.
                StringBuilder line = new StringBuilder(point.toString());
                for (DatabaseColumns column : DatabaseColumns.values()) {
                    line.append(' ').append(column.getName()).append('=').append(attributes.get(column));
                }
                System.out.println(line);
            }
        };
        NationalStructureInventoryImporter.Finished finished = new NationalStructureInventoryImporter.Finished() {
            @Override
            public void finished() {
                end("Finished: structures imported into inventory \"" + name + "\"");
            }

            @Override
            public void canceled() {
                end("Canceled");
            }

            @Override
            public void error(String message) {
                end("Error: " + message);
            }

            private void end(String outcome) {
                System.out.println(outcome);
                // Every outcome, error included, ends the process with status 0.
                System.exit(0);
            }
        };
        // The same WKT is passed as study area CRS and output CRS, so points come out in the study
        // area's coordinates; nothing follows execute in main, and the run ends in the Finished
        // callback.
        new NationalStructureInventoryImporter(panel.getSelectedController().getDataProvider(), geometry, wkt,
                Collections.singletonList(new ShapefileFilter(studyArea, wkt)), Collections.singletonList(finished),
                new SimpleProgressPublisher(null), inventory, wkt).execute();
    }
}
