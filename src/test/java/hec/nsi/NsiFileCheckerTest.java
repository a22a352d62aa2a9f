/*
 * Checks that NsiFileChecker accepts a shapefile with every column and refuses, with an
 * IOException, one lacking columns or no file at all.
 */
package hec.nsi;

import hec.nsi.model.DatabaseColumns;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import org.junit.Test;

public class NsiFileCheckerTest {

    @Test
    public void aFileWithEveryColumnPasses() throws Exception {
        new NsiFileChecker().checkFile(new File("src/test/resources/nsi.shp"));
    }

    @Test
    public void aFileLackingColumnsIsRefusedNamingEach() throws Exception {
        try {
            new NsiFileChecker().checkFile(new File("src/test/resources/nsi_missing.shp"));
            fail();
        } catch (IOException ex) {
            String[] lines = ex.getMessage().split("\n");
            // Five lines in all, and each missing name stands alone on an inner line, with
            // newlines on both sides.
            assertEquals(5, lines.length);
            for (DatabaseColumns column : new DatabaseColumns[]{DatabaseColumns.DAMAGE_FUNCTION, DatabaseColumns.CAR_VALUE, DatabaseColumns.NUMBER_OF_CARS}) {
                assertTrue(ex.getMessage(), ex.getMessage().contains("\n" + column.getName() + "\n"));
            }
        }
    }

    @Test(expected = IOException.class)
    public void noFileIsRefused() throws Exception {
        // A null file must be refused with an IOException, not a NullPointerException.
        new NsiFileChecker().checkFile(null);
    }
}
