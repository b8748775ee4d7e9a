/*
 * Gson fills these fields by name, so renaming a field stops it from being read. The class only
 * offers getters and never sets anything itself.
 */
package pe.valtatra.aircomicviewer.network;

import java.util.List;

import pe.valtatra.aircomicviewer.list_items.HistoryItem;
import pe.valtatra.aircomicviewer.list_items.SearchItem;

/**
 * The JSON body of every ACS server answer, read with Gson. Fields the answer lacks stay null or 0.
 */
public class AcsResponse {
    private List<SearchItem> files;
    private List<HistoryItem> history;
    private String serverVersion;
    private String currentPath;
    private int position;
    private int rcode;
    /**
     * Boxed so that a missing initList stays null, which is not the same as false. Check for null
     * before unboxing it.
     */
    private Boolean initList;

    public List<SearchItem> getFiles() {
        return files;
    }

    public List<HistoryItem> getHistory() {
        return history;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public int getPosition() {
        return position;
    }

    public int getRcode() {
        return rcode;
    }

    public Boolean getInitList() {
        return initList;
    }
}
