package pe.valtatra.aircomicviewer.list_items;

/**
 * A search hit: a FileItem plus the folder it lies in.
 */
public class SearchItem extends FileItem {
  private String path;

  public SearchItem(Integer pType, String pName, String pPath) {
    super(pType, pName);
    path = pPath;
  }

  public String getPath() {
    return path;
  }
}
