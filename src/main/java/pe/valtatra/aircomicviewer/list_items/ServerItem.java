/*
 * A FileItem that also carries a server id; HistoryAdapter picks its icon by whether this id is
 * null.
 */
package pe.valtatra.aircomicviewer.list_items;

public class ServerItem extends FileItem {
  public static final int TYPE_ACS = 4;

  private Long serverId;

  public ServerItem(Long pServerId) {
    serverId = pServerId;
  }

  /**
   * Delegates with a null server id.
   */
  public ServerItem(int type, String pName) {
    this(type, pName, null);
  }

  public ServerItem(int type, String pName, Long pServerId) {
    super(type, pName);

    serverId = pServerId;
  }

  public Long getServerId() {
    return serverId;
  }

  @Override
  public String toString() {
    return "ServerItem{" +
        "serverId=" + serverId +
        '}';
  }
}
