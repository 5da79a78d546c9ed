/*
 * One interface over the three protocols: listAsJson gives the folder as text, fromJson turns that
 * text into FtpEntry objects, and loadData takes one entry with the same connection info to fill
 * the cache.
 */
package com.evbetia.player.model.widget.ftp

import com.jcraft.jsch.JSchException
import com.jcraft.jsch.SftpException

import java.io.IOException
import java.net.SocketException

/**
 * Lists a remote folder and loads its files into the content cache (FTP, FTPS or SFTP).
 */
interface IFtpService {
    /**
     * The files of the folder, sorted by name, as `{files:[...]}` text that [fromJson] reads back.
     */
    @Throws(SocketException::class, IOException::class, JSchException::class, SftpException::class)
    fun listAsJson(ftpConnInfo: FtpConnectionInfo): String

    /**
     * Text from another service's listAsJson parses as well, but its timestamps then carry that
     * other protocol's unit.
     */
    fun fromJson(ftpJson: String): List<FtpEntry>

    /**
     * Loads the file into the content cache under cacheKey, unless the cached copy is up to date.
     */
    @Throws(JSchException::class, SftpException::class, IOException::class, InterruptedException::class)
    fun loadData(ftpEntry: FtpEntry, ftpConnInfo: FtpConnectionInfo, updateHandler: FtpBinaryUpdateHandler, cacheKey: String)
}
