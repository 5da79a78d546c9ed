/*
 * Reuses all of FtpService and overrides only getClient; the false argument to FTPSClient picks
 * explicit mode, while true would pick implicit mode.
 */
package com.evbetia.player.model.widget.ftp;

import com.evbetia.player.app.conf.IAppContext;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * FTP over explicit TLS (AUTH TLS on the FTP port).
 */
public class FtpSService extends FtpService {

    public FtpSService(IAppContext appContext) {
        super(appContext);
    }

    @Override
    protected FTPClient getClient() {
        return new FTPSClient(false);
    }
}
