/*
 * Mutable public fields for one remote folder, passed to the IFtpService calls; toString joins
 * them as user@host:dir, e.g. ftp@host1:/media.
 */
package com.evbetia.player.model.widget.ftp;

/**
 * Where a folder is served: host (default port of the protocol), login and the remote folder.
 */
public class FtpConnectionInfo {
    public String host;
    public String user;
    public String pswd;
    public String dir;

    public FtpConnectionInfo(String host, String user, String pswd, String dir) {
        this.host = host;
        this.user = user;
        this.pswd = pswd;
        this.dir = dir;
    }

    /**
     * Logged by the services, so the password is left out.
     */
    @Override
    public String toString() {
        return user + "@" + host + ":" + dir;
    }
}
