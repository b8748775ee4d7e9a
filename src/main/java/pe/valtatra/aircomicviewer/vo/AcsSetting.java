package pe.valtatra.aircomicviewer.vo;

/**
 * Where an ACS server is and how to log in to it.
 */
public class AcsSetting {
    private String host;
    private int port;
    private String user;
    private String password;

    public AcsSetting(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
