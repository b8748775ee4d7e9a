/*
 * Room entity for the server table: one row per saved server, holding its type, address, port and
 * login. Room builds rows through the empty constructor. The full constructor is marked @Ignore,
 * so Room does not choose it.
 */
package pe.valtatra.aircomicviewer.db;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * A saved server: its type (4 for ACS), address, port and login.
 */
@Entity(tableName = "server")
public class Server {
    /**
     * A primitive long: a row that is not saved yet holds 0, which autoGenerate treats as unset
     * and replaces on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;

    private int type;
    private String address;
    private int port;
    private String user;
    private String password;

    public Server() {
    }

    /**
     * Takes an explicit id, which update and deleteById in ServerDao then match on.
     */
    @Ignore
    public Server(long id, int type, String address, int port, String user, String password) {
        this.id = id;
        this.type = type;
        this.address = address;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
