/*
 * Drives NationalStructureInventoryImporter end to end with the file data source over nsi.shp,
 * using ImportHost as host. It checks four endings: a finished import of only the structures
 * inside the study area, with their coordinates, values and progress; an error for an unparsable
 * output CRS; a cancel before anything is written; and errors raised by the writer or by a
 * provider given no file.
 */
package hec.nsi;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import hec.nsi.datasource.DataProvider;
import hec.nsi.datasource.file.FileDataSourceController;
import hec.nsi.model.DatabaseColumns;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

public class NationalStructureInventoryImporterTest {

    private static DataProvider fileProvider() {
        FileDataSourceController controller = new FileDataSourceController(Collections.singletonList(new File("src/test/resources/nsi.shp")));
        controller.getComponent();
        return controller.getDataProvider();
    }

    @Test
    public void importsTheStructuresInsideTheStudyAreaInItsCrs() throws Exception {
        ImportHost host = new ImportHost().runInStudyArea(fileProvider());

        assertEquals("finished", host.outcome);
        // fd05 stands in the study area's hole, the others outside it
        assertEquals(Arrays.asList("fd01", "fd02", "fd03", "fd04", "fd06", "fd07"), Arrays.asList(host.points.keySet().toArray()));
        Coordinate fd01 = host.points.get("fd01").getCoordinate();
        // Values this large cannot be longitude and latitude, so the point arrived in the study
        // area's projected coordinates.
        assertEquals(493294.876, fd01.x, 0.01);
        assertEquals(4977399.572, fd01.y, 0.01);
        assertEquals(ImportHost.fd01(), host.values.get("fd01"));
        // the provider's 100 is 25 of the whole, feature 0 of 12 starts the 25-90 segment
        assertEquals(Arrays.asList(25, 25, 100, 100), host.progress);
    }

    @Test
    public void anUnparsableOutputCrsEndsInError() throws Exception {
        // The filter list is null here, and the output CRS text cannot be parsed; nothing may
        // reach the writer.
        ImportHost host = new ImportHost().run(fileProvider(), ImportHost.studyAreaGeometry(), null, "not a crs");
        assertTrue(host.outcome, host.outcome.startsWith("error: "));
        assertTrue(host.values.isEmpty());
    }

    @Test
    public void aCancelEndsInCanceled() throws Exception {
        ImportHost host = new ImportHost();
        // Set before run, so the very first isCanceled check already answers true.
        host.cancel = true;
        host.run(fileProvider(), ImportHost.studyAreaGeometry(), null, ImportHost.studyAreaWkt());
        assertEquals("canceled", host.outcome);
        assertTrue(host.values.isEmpty());
    }

    @Test
    public void aFailurePartWayOrBeforeTheImportEndsInError() throws Exception {
        ImportHost host = new ImportHost() {
            @Override
            public void writeData(Geometry geometry, Map<DatabaseColumns, String> attributes) {
                super.writeData(geometry, attributes);
                // The second structure is stored and then the writer throws, so a failure part way
                // must surface as an error carrying the writer's message.
                if (values.size() == 2) {
                    throw new IllegalStateException("inventory full");
                }
            }
        }.runInStudyArea(fileProvider());
        assertTrue(host.outcome, host.outcome.startsWith("error: ") && host.outcome.contains("inventory full"));

        // no file picked: the provider hands on no file
        host = new ImportHost().runInStudyArea(new FileDataSourceController(Collections.emptyList()).getDataProvider());
        assertTrue(host.outcome, host.outcome != null && host.outcome.startsWith("error: "));
    }
}
