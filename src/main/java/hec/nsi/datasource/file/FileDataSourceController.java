/*
 * Creates one FileDataSourcePanel on first use, seeded with the default files, and builds a
 * FileDataProvider from whatever file that panel holds at the time.
 */
package hec.nsi.datasource.file;

import hec.nsi.datasource.DataProvider;
import hec.nsi.datasource.DataSourceController;
import hec.nsi.datasource.file.ui.FileDataSourcePanel;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;

public class FileDataSourceController implements DataSourceController {

    FileDataSourcePanel panel;
    private final List<File> mFileList;

    public FileDataSourceController(List<File> defaultFiles) {
        mFileList = defaultFiles;
    }

    @Override
    public JComponent getComponent() {
        if (panel == null) {
            panel = new FileDataSourcePanel(mFileList);
        }
        return panel;
    }

    @Override
    public void save() throws IOException {
    }

    @Override
    public DataProvider getDataProvider() {
        // Before getComponent has created the panel, the provider wraps null and its getDataFile
        // returns null.
        return new FileDataProvider(panel != null ? panel.getFileDataSource() : null);
    }

}
