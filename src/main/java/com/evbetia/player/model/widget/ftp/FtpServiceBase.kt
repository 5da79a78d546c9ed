/*
 * Shared base for the FTP-style services. Subclasses supply list(). listAsJson sorts that list by
 * name and writes it as a "files" array, and fromJson turns such text back into FtpEntry objects.
 * dispatchExisting and renameFile help when downloading into a cache file. dispatchExisting
 * reports what is already on disk as progress, and renameFile swaps a finished temporary file in
 * for the cache file.
 */
package com.evbetia.player.model.widget.ftp

import com.google.gson.JsonParser
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.SftpException
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.model.base.Loggable

import java.io.File
import java.io.IOException
import java.net.SocketException
import java.util.Collections

import org.apache.commons.lang3.StringUtils

/**
 * Abstract base which provides shared functions and constants for the FTP, FTPS and SFTP services.
 */
abstract class FtpServiceBase(context: IAppContext) : Loggable(), IFtpService {

    /**
     * The non-null assertion makes construction throw when the context has no logger.
     */
    var logger: ILogger = context.logger!!
    protected val context: IAppContext

    init {
        this.context = context
    }

    @Throws(SocketException::class, IOException::class, JSchException::class, SftpException::class)
    override fun listAsJson(ftpConnInfo: FtpConnectionInfo): String {
        val list = list(ftpConnInfo)
        Collections.sort(list, FtpService.byNameComparator)
        // The key is written unquoted, and fromJson reads it back through Gson's JsonParser, which
        // parses leniently. An empty listing yields "{files:[\n\n]}".
        val sb = StringBuilder("{files:[\n")
        for (f in list) {
            sb.append(f.toJson()).append(",\n")
        }
        //  remove last comma
        if (sb.endsWith(",\n")) sb.setLength(sb.length - 2)
        sb.append("\n]}")
        return sb.toString()
    }

    /**
     * Null or empty input gives an empty list. Array elements that are not objects are skipped.
     */
    override fun fromJson(ftpJson: String) = mutableListOf<FtpEntry>().also { files ->
        if (!StringUtils.isEmpty(ftpJson)) {
            val filesArray = JsonParser().parse(ftpJson).asJsonObject.get("files").asJsonArray
            val size = filesArray.size()
            for (i in 0 until size) {
                if (filesArray[i].isJsonObject) {
                    files.add(FtpEntry(filesArray[i].asJsonObject))
                }
            }
        }
    }

    @Throws(SocketException::class, IOException::class, JSchException::class, SftpException::class)
    protected abstract fun list(ftpConnInfo: FtpConnectionInfo): List<FtpEntry>

    protected fun dispatchExisting(cacheFile: File, updateHandler: FtpBinaryUpdateHandler) {
        // Both loadSize and loadProgress are set to the cache file's current length, so the
        // existing file is reported as fully loaded. A missing file has length 0.
        val existSize = cacheFile.length().toInt()
        updateHandler.loadSize = existSize
        updateHandler.loadProgress = existSize
        updateHandler.dispatchProgress(existSize)
    }

    @Throws(IOException::class)
    protected fun renameFile(cacheTmpFile: File, cacheFile: File) {
        // The old cache file is deleted first so the rename can take its name. Either failure
        // throws, and the temporary file then stays where it is.
        if (cacheFile.exists() && !cacheFile.delete()) {
            throw IOException("can not delete old cache file " + cacheFile)
        } else if (!cacheTmpFile.renameTo(cacheFile)) {
            throw IOException("can not rename new data file to cache file " + cacheFile)
        }
    }

    companion object {
        const val CONNECT_TIMEOUT = 20000
        const val DATA_TIMEOUT = 20000
        /**
         * This is 65536 bytes.
         */
        const val BUFFER_SIZE = 64 * 1024
        const val RESUME_TRIES = 2
    }
}
