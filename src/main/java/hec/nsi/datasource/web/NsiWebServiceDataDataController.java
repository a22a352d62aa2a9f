/*
 * Supplies the web-service data source: a new NsiWebServicePanel for the UI and a new
 * NsiWebServiceDataProvider on each request. The study-area list is only stored, and save writes
 * nothing.
 */
package hec.nsi.datasource.web;

import hec.nsi.datasource.DataProvider;
import hec.nsi.datasource.DataSourceController;
import hec.nsi.datasource.web.ui.NsiWebServicePanel;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;

public class NsiWebServiceDataDataController implements DataSourceController {

    private final List<File> mStudyAreaPolygons;

    public NsiWebServiceDataDataController(List<File> studyAreaPolygons) {
        mStudyAreaPolygons = studyAreaPolygons;
    }

    @Override
    public JComponent getComponent() {
        return new NsiWebServicePanel();
    }

    @Override
    public void save() throws IOException {

    }

    @Override
    public DataProvider getDataProvider() {

        return new NsiWebServiceDataProvider();

    }

}
