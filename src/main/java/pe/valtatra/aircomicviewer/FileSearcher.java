package pe.valtatra.aircomicviewer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pe.valtatra.aircomicviewer.list_items.FileItem;
import pe.valtatra.aircomicviewer.list_items.SearchItem;

/**
 * Finds the folders and archives under a path whose name holds the query, ignoring case. Each hit
 * is a SearchItem whose path is the folder it lies in.
 */
public class FileSearcher {
    private final String query;
    private final List<SearchItem> searchItems = new ArrayList<>();

    public FileSearcher(String query) {
        this.query = query.toLowerCase(Locale.US);
    }

    public void walk(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            boolean directory = f.isDirectory();
            if ((directory || FileItem.getFileType(f.getName()) == FileItem.TYPE_COMPRESSED)
                    && f.getName().toLowerCase(Locale.US).contains(query)) {
                searchItems.add(new SearchItem(directory ? FileItem.TYPE_DIRECTORY : FileItem.TYPE_COMPRESSED,
                        f.getName(), f.getParent()));
            }
            if (directory) {
                walk(f.getPath());
            }
        }
    }

    public List<SearchItem> getSearchItems() {
        return searchItems;
    }
}
