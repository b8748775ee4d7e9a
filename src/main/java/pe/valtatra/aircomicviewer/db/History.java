/*
 * Room entity for the history table. Four fields are stored under column names that differ from
 * the field names: type as fileItemType, path as accessPath, serverId as accessServerId and
 * modifiedTime as accessTime. Queries must use the column names. Every field is boxed, so each
 * column can hold null.
 */
package pe.valtatra.aircomicviewer.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A row of the reading history: which file or folder was read, where it lies (serverId is null for
 * local files), the page reached and the direction. A null id marks a row not stored yet.
 */
@Entity(tableName = "history")
public class History {
    /**
     * With autoGenerate, Room assigns an id on insert when this boxed value is null.
     */
    @PrimaryKey(autoGenerate = true)
    private Long id;

    @ColumnInfo(name = "fileItemType")
    private Integer type;

    @ColumnInfo(name = "accessPath")
    private String path;

    @ColumnInfo(name = "accessServerId")
    private Long serverId;

    /**
     * HistoryFragmentTest fills the table with times 0 to 19. The row with time 0 is the one a new
     * entry displaces.
     */
    @ColumnInfo(name = "accessTime")
    private Long modifiedTime;

    private String filename;
    private Integer curPage;
    private Integer totalPage;
    /**
     * The reading direction flag. When an entry is reopened it is handed back to the viewer as
     * DIRECTION_LTR, as HistoryFragmentTest checks with false.
     */
    private Boolean ltr;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public Long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Integer getCurPage() {
        return curPage;
    }

    public void setCurPage(Integer curPage) {
        this.curPage = curPage;
    }

    public Integer getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(Integer totalPage) {
        this.totalPage = totalPage;
    }

    public Boolean getLtr() {
        return ltr;
    }

    public void setLtr(Boolean ltr) {
        this.ltr = ltr;
    }
}
