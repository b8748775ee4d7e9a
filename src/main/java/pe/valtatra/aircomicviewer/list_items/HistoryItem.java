/*
 * A ServerItem extended with one reading record: a history id, the path that was read, the current
 * and total page counts, and a reading-direction flag.
 */
package pe.valtatra.aircomicviewer.list_items;

public class HistoryItem extends ServerItem {
  public static final int DIRECTION_LTR = 0;
  public static final int DIRECTION_RTL = 1;
  public static final int DIRECTION_UNKNOWN = 2;

  private Long historyId;
  private String path;
  private Integer curPage;
  private Integer totalPage;
  /**
   * Boxed Boolean, so it can be null as well as true or false; the DIRECTION_ int codes above are
   * separate from it.
   */
  private Boolean ltr;

  /**
   * Leaves the server id, path and page fields null, so it suits rows that read only the type and
   * name.
   */
  public HistoryItem(int type, String pName) {
    super(type, pName);
  }

  public HistoryItem(int type, String pName, Long pServerId, Long pHistoryId, String pPath, Integer pCurPage, Integer pTotalPage, Boolean pLtr) {
    super(type, pName, pServerId);
    historyId = pHistoryId;
    path = pPath;
    curPage = pCurPage;
    totalPage = pTotalPage;
    ltr = pLtr;
  }

  public Long getHistoryId() {
    return historyId;
  }

  public Integer getCurPage() {
    return curPage;
  }

  public Integer getTotalPage() {
    return totalPage;
  }

  public String getPath() {
    return path;
  }

  public Boolean getLtr() { return ltr; }

  @Override
  public String toString() {
    return "HistoryItem{" +
        "type=" + getType() +
        "historyId=" + historyId +
        ", path='" + path + '\'' +
        ", curPage=" + curPage +
        ", totalPage=" + totalPage +
        ", ltr=" + ltr +
        '}';
  }
}
