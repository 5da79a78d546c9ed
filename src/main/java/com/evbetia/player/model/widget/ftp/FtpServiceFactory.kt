package com.evbetia.player.model.widget.ftp

import com.evbetia.player.app.conf.IAppContext

import org.apache.commons.lang3.NotImplementedException

/**
 * Factory class to create an FTP, FTPS or SFTP service for a given protocol.
 */
class FtpServiceFactory constructor(private val appContext: IAppContext) {
    private val FTP = "FTP"
    private val SFTP = "SFTP"
    private val FTPS = "FTPS"

    /**
     * Based on the protocol an FTP, FTPS or SFTP service object is created.
     *
     * @param protocol
     * Should be "FTP", "FTPS" or "SFTP".
     * @return The service object for the protocol.
     * @throws NotImplementedException if no service exists for the protocol.
     */
    fun getFtpService(protocol: String): IFtpService {
        // Matching is exact and case-sensitive, so "ftp" throws. Each call creates a new service
        // instance.
        return when (protocol) {
            FTP -> FtpService(appContext)
            FTPS -> FtpSService(appContext)
            SFTP -> SftpService(appContext)
            else -> throw NotImplementedException("There is no service implemented for $protocol")
        }
    }
}
