/*
 * Checks that NsiImportPanel.saveData refuses a missing name, data source or study area before
 * saving anything. It also checks that once the input is valid, saveData saves every controller
 * and reports the selected one and the study area.
 */
package hec.nsi.ui;

import hec.nsi.datasource.DataProvider;
import hec.nsi.datasource.DataSourceController;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import org.junit.Test;

public class NsiImportPanelTest {

    private static final List<File> STUDY_AREAS = Collections.singletonList(new File("src/test/resources/studyarea.shp"));

    /**
     * A data source that counts its saves.
     */
    private static class Source implements DataSourceController {

        int saves;

        @Override
        public JComponent getComponent() {
            // A new panel on every call, and a null provider, since these tests never import.
            return new JPanel();
        }

        @Override
        public void save() {
            saves++;
        }

        @Override
        public DataProvider getDataProvider() {
            return null;
        }
    }

    private static void assertRefused(NsiImportPanel panel, String message) {
        try {
            panel.saveData();
            fail();
        } catch (IOException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains(message));
        }
    }

    @Test
    public void saveDataRefusesEachMissingInput() {
        Source first = new Source();
        NsiImportPanel panel = new NsiImportPanel(Arrays.asList(first, new Source()), STUDY_AREAS);
        // The name is checked first: with two sources and none selected, the refusal only turns to
        // the data source once a name is set.
        assertRefused(panel, "Name cannot be empty");
        panel.setNationalStructureInventoryName("inventory");
        assertRefused(panel, "You must select a data source");
        // With one source and a name, the refusal is about the study area, so this panel gets past
        // the data source check.
        NsiImportPanel noStudyArea = new NsiImportPanel(Collections.singletonList(first), Collections.emptyList());
        noStudyArea.setNationalStructureInventoryName("inventory");
        assertRefused(noStudyArea, "You must select a study area shapefile");
        // first sits in both panels, and no refusal may have saved it.
        assertEquals(0, first.saves);
    }

    @Test
    public void aValidPanelSavesEveryController() throws IOException {
        Source first = new Source();
        Source second = new Source();
        NsiImportPanel panel = new NsiImportPanel(Arrays.asList(first, second), STUDY_AREAS);
        panel.setNationalStructureInventoryName("inventory");
        // mDataSourceMap maps each button to its controller; the button of second is found by
        // identity and selected.
        panel.mDataSourceMap.keySet().stream().filter(b -> panel.mDataSourceMap.get(b) == second).findFirst().get().setSelected(true);
        // Both controllers are saved, not only the selected one.
        panel.saveData();
        assertEquals(1, first.saves);
        assertEquals(1, second.saves);
        assertSame(second, panel.getSelectedController());
        // The only study area is returned without anything being selected.
        assertEquals(STUDY_AREAS.get(0), panel.getSelectedStudyAreaShapefile());
    }
}
