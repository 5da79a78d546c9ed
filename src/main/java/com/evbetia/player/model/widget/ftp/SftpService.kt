/*
 * Lists and downloads files over SFTP with JSch, as the SFTP form of FtpServiceBase. Each public
 * call opens its own session through setupSession, opens a channel on it through getChannel, and
 * disconnects the session in a finally block, so no connection outlives the call. list turns a
 * remote directory listing into FtpEntry objects. loadData checks a remote file's time and size
 * against the cached copy, streams any change into a ".part" file under a write lock, resumes
 * after socket timeouts, then renames the part file into the cache and stores the remote
 * timestamp, reporting progress and failure through the FtpBinaryUpdateHandler.
 */
package com.evbetia.player.model.widget.ftp

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Session
import com.jcraft.jsch.SftpException
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.util.time.TimeProvider
import org.apache.commons.lang3.StringUtils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.SocketTimeoutException
import java.util.Properties

/**
 * Class to read files from ftp servers
 */
class SftpService(context: IAppContext) : FtpServiceBase(context) {
    /**
     * Channel type name passed to Session.openChannel; JSch returns a ChannelSftp for it, which is
     * why getChannel can cast the result.
     */
    private val sftp = "sftp"

    /**
     * Needs a session that is already connected; the channel is never closed on its own and ends
     * when the caller disconnects the session.
     */
    @Throws(JSchException::class)
    private fun getChannel(session: Session): ChannelSftp {
        val channel = session.openChannel(sftp)
        channel.connect()
        return channel as ChannelSftp
    }

    /**
     * Builds a password session with CONNECT_TIMEOUT and connects it, rewrapping JSchException as
     * an IOException that names the connection info, so callers see connection failures only as
     * IOException.
     */
    @Throws(IOException::class)
    private fun setupSession(ftpRequest: FtpConnectionInfo): Session {
        try {
            val jsch = JSch()
            // A host's key is recorded in known_hosts at the first connection and checked at each
            // later one, so a server answering with another key is refused.
            val knownHosts = File(context.storageDirectory, "known_hosts")
            // Does nothing if the file already exists; on the first run it gives setKnownHosts a
            // real, empty file.
            knownHosts.createNewFile()
            jsch.setKnownHosts(knownHosts.path)
            val session = jsch
                .getSession(ftpRequest.user, ftpRequest.host)
            session.setPassword(ftpRequest.pswd)
            session.timeout = CONNECT_TIMEOUT
            val sshConfig = Properties()
            // With a null type, getHostKey returns every key recorded for the host. An empty
            // result means first contact, where checking is off so the offered key is accepted. A
            // recorded host gets "yes", so a changed key makes connect throw.
            val isKnown = !jsch.hostKeyRepository.getHostKey(ftpRequest.host, null).isNullOrEmpty()
            sshConfig.put("StrictHostKeyChecking", if (isKnown) "yes" else "no")
            session.setConfig(sshConfig)
            session.connect()
            return session
        } catch (e: JSchException) {
            throw IOException("Cannot connect to " + ftpRequest, e)
        }
    }

    /**
     * Lists ftpRequest.dir, or "/" when dir is null or empty. The listing is walked once for debug
     * logging and once to wrap each LsEntry in an FtpEntry in server order, with no filtering of
     * directories or "." and "..".
     */
    @Throws(SftpException::class)
    private fun listFiles(
        sftp: ChannelSftp,
        ftpRequest: FtpConnectionInfo
    ): List<FtpEntry> {
        val path =
            if (StringUtils.isEmpty(ftpRequest.dir)) "/" else ftpRequest.dir
        val entries = sftp.ls(path)
        for (entry in entries) {
            logDebug("file on server: $entry")
        }
        val out = ArrayList<FtpEntry>()
        for (obj in entries) {
            val e = obj as ChannelSftp.LsEntry
            val ftpEntry = FtpEntry(ftpRequest, e)
            out.add(ftpEntry)
        }
        return out
    }

    /**
     * read list of files from ftp
     * @param ftpConn connection settings
     * @return list of files
     * @throws IOException on connection error
     * @throws JSchException cannot open sftp channel
     */
    @Throws(JSchException::class, SftpException::class, IOException::class)
    override fun list(ftpConn: FtpConnectionInfo): List<FtpEntry> {
        logger.debug(this, "ftp list request $ftpConn")
        // Stays null if setupSession throws, so the finally disconnects only a session that was
        // actually connected.
        var session: Session? = null
        try {
            session = setupSession(ftpConn)
            val sftp = getChannel(session)
            return listFiles(sftp, ftpConn)
        } finally {
            session?.disconnect()
        }
    }

    @Throws(JSchException::class, SftpException::class, IOException::class, InterruptedException::class)
    override fun loadData(
        ftpEntry: FtpEntry,
        ftpConnInfo: FtpConnectionInfo,
        updateHandler: FtpBinaryUpdateHandler,
        cacheName: String
    ) {
        // Only a negative value counts as "not started" and is raised to 0; a progress already at
        // or above 0 is kept.
        if (updateHandler.getLoadProgress() < 0) {
            updateHandler.setLoadProgress(0) // start progress
        }
        var out: OutputStream? = null
        var `in`: InputStream? = null

        // shared resource between threads, lock
        val context = AppContext.getInstance()
        // A var because it is rebuilt from its path after writing; its cache name matches the lock
        // name tmpFileNm.
        var tmpFile = context.cacheManager.getCachedFile("$cacheName.part")
        val file = context.cacheManager.getCachedFile(cacheName)
        val manager = context.cacheManager

        // lock tmp file to prevent two threads from downloading at the same time
        val tmpFileNm = cacheName + ".part"
        // Released only in the outer finally, so every exit unlocks it: skip, success, cancel or
        // exception. The final cache entry gets its own lock only around the swap.
        manager.lockWrite(tmpFileNm)
        var session: Session? = null
        try {
            // Stays 0 when there is no cached file; the second freshness test also requires
            // file.exists(), so a missing file is always downloaded.
            var localTimestamp = 0L
            var skipDownload = false

            // if the cached file exists, check if current timestamp is newer than modified on disk
            if (file.exists()) {
                localTimestamp = manager.getModifiedTimestamp(cacheName)
                // Both values must match. A listed timestamp of 1000 against a stored 1200 with
                // sizes 5000 and 5000 skips the download, but sizes 5000 and 4999 force it even
                // though the remote file is older.
                if (ftpEntry.timestamp <= localTimestamp && ftpEntry.size == file.length()) {
                    if (isLogTrace) {
                        logTrace("ftp file " + ftpEntry.name + " is not modified, skip loading")
                    }
                    dispatchExisting(file, updateHandler)
                    skipDownload = true
                }
            }
            if (!skipDownload) {
                logTrace("opening connection to $ftpConnInfo")
                // With an empty dir this gives "/" plus the name, the same root that listFiles
                // uses.
                val filePath = ftpConnInfo.dir + "/" + ftpEntry.name

                // connect and read the file
                session = setupSession(ftpConnInfo)
                val sftp = getChannel(session)
                // A missing file is reported as an error, taken here as "no attributes".
                val attrs = try {
                    sftp.stat(filePath)
                } catch (e: SftpException) {
                    // Only "no such file" becomes null; permission and other server errors
                    // propagate to the outer catch, which flags the failure.
                    if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) throw e
                    null
                }
                // With no remote file but a cached copy, the copy is still dispatched and the
                // failure flag is set. With neither, the IOException propagates.
                if (attrs == null) {
                    if (!file.exists()) {
                        throw IOException("file was removed: " + ftpEntry.name)
                    }
                    // file seems to have been deleted, keep existing local copy
                    dispatchExisting(file, updateHandler)
                    updateHandler.setDownloadFailed(true)
                } else {
                    // Checks for cancellation once the file has been found to exist, before any
                    // byte is transferred.
                    if (updateHandler.isTerminated) {
                        throw InterruptedException("download has been canceled")
                    }
                    // Taken from stat rather than the listing, so it can be newer than ftpEntry.
                    // This value is what setModifiedTimestamp stores, so the next call compares
                    // like with like.
                    val remoteTs = attrs.mTime.toLong()
                    val remoteSize = attrs.size
                    if (file.exists() && remoteTs <= localTimestamp && remoteSize == file.length()) {
                        logTrace("ftp file " + ftpEntry.name + " is not modified on list, skip loading")
                        dispatchExisting(file, updateHandler)
                        skipDownload = true
                    } else {
                        logTrace("updating file " + ftpEntry.name + " from " + ftpConnInfo)
                        updateHandler.setLoadSize(remoteSize.toInt())
                        logDebug("reading data from $filePath on $ftpConnInfo")

                        // Kotlin index syntax for ChannelSftp.get(String), which returns a stream
                        // over the remote file.
                        val getStream = sftp[filePath]
                        `in` = BufferedInputStream(getStream, 16 * 1024)
                        if (!tmpFile.parentFile.exists()) {
                            tmpFile.parentFile.mkdirs()
                        }
                        // Free space of the part file's directory. A 2 GB file against 1 GB free
                        // throws before the output file is opened.
                        val freeStorage = tmpFile.parentFile.freeSpace
                        // check for enough free space
                        if (remoteSize > freeStorage) {
                            throw IOException(
                                "not enough free space to download file $cacheName: it won't be downloaded"
                            )
                        }
                        // The write buffer is 128 KiB against an 8 KiB read buffer, so the disk
                        // sees fewer, larger writes.
                        out = BufferedOutputStream(FileOutputStream(tmpFile), 128 * 1024)
                        var total: Long = 0
                        var count: Int
                        val buf = ByteArray(8 * 1024)
                        var lastProgressUpdate =
                            TimeProvider.elapsedRealtime()
                        var retries = 0
                        // Ends when read returns 0 or -1.
                        while (true) {
                            try {
                                count = `in`!!.read(buf)
                                if (count <= 0) {
                                    break
                                }

                                // check if handler has been terminated
                                if (updateHandler.isTerminated) {
                                    // interrupted download
                                    logDebug("handler is terminated, interrupting download")
                                    // Closed and nulled before throwing, so the finally does not
                                    // close it twice, and the catch can then delete the part file.
                                    out!!.close()
                                    out = null
                                    throw InterruptedException(
                                        "download has been canceled"
                                    )
                                }
                                out!!.write(buf, 0, count)
                                total += count.toLong()
                                if (remoteSize < total) {
                                    // adjust max-progress when it's more than on server
                                    updateHandler.setLoadSize(-1)
                                }
                                // Set after every chunk, while dispatchProgress below runs only
                                // once more than 1000 ms of elapsedRealtime have passed since the
                                // last dispatch.
                                updateHandler.setLoadProgress(total.toInt())
                                if (TimeProvider.elapsedRealtime() - lastProgressUpdate > 1000) {
                                    lastProgressUpdate =
                                        TimeProvider.elapsedRealtime()
                                    updateHandler.dispatchProgress(total)
                                }
                            } catch (e: SocketTimeoutException) {
                                logDebug(
                                    ("timeout while downloading file from the "
                                        + "FTP server: ")
                                        + e.javaClass.simpleName + " "
                                        + e.message
                                )
                                // retries counts successful resumes, so the timeout that comes
                                // after RESUME_TRIES resumes is rethrown.
                                if (retries >= RESUME_TRIES) {
                                    throw e
                                }
                                `in`!!.close()
                                logDebug("try to resume file download")
                                try {
                                    session?.disconnect()
                                } catch (ex: Throwable) {
                                    logDebug("failed to abort FTP connection: " + ex.message)
                                }

                                // reconnect and re-open input stream at the bytes already written
                                session = setupSession(ftpConnInfo)
                                // The third argument skips the bytes already written. After 40960
                                // bytes, the new stream starts at byte 40960, so the appended
                                // output stays contiguous.
                                `in` = getChannel(session).get(filePath, null, total)
                                if (`in` == null) {
                                    throw e
                                }
                                `in` = BufferedInputStream(`in`, 16 * 1024)
                                retries++
                            }
                        }
                        // Flushed and closed before the length check, so buffered bytes are on
                        // disk when the size is measured.
                        out?.flush()
                        out?.close()
                        if (isLogDebug) {
                            logDebug("done reading data from $filePath on $ftpConnInfo")
                        }

                        // refresh tmpFile to get file size
                        tmpFile = File(tmpFile.absolutePath)
                        // If total is 5000 and only 4096 bytes are on disk, writing failed. If
                        // total is 0, this test is skipped and the length check below rejects the
                        // file. A one-byte file is rejected too.
                        if (tmpFile.length() < total && total > 0) {
                            throw IOException("error writing to disk")
                        } else if (tmpFile.length() < 2) {
                            throw IOException("empty content received")
                        } else {
                            // move file from tmp to cache dir
                            try {
                                // The signature is made from the part file before the rename, and
                                // the timestamp is stored after it, all under the cacheName lock
                                // so readers never see half of the swap.
                                manager.lockWrite(cacheName)
                                manager.createSignatureFile(cacheName, tmpFile)
                                renameFile(tmpFile, file)
                                manager.setModifiedTimestamp(cacheName, remoteTs)
                            } finally {
                                manager.unlockWrite(cacheName)
                            }
                            logDebug(
                                ("renamed tmp to cache file " + file + " for "
                                    + filePath + "  on " + ftpConnInfo)
                            )
                        }
                        updateHandler.dispatchProgress(total)
                        updateHandler.setDownloadFailed(false)
                        // Removes the part file if renameFile left it in place.
                        tmpFile.delete()
                    }
                }
            }
            // The skip path also clears the failure flag and drops any part file left by an
            // earlier attempt.
            if (skipDownload) {
                updateHandler.setDownloadFailed(false)
                tmpFile.delete()
            }
        } catch (e: Throwable) {
            // Any throwable, including the InterruptedException from a cancel, flags the failure,
            // removes the part file and is rethrown.
            updateHandler.setDownloadFailed(true)
            tmpFile.delete()
            throw e
        } finally {
            // Close errors are only logged, so the disconnect and the unlock below always run.
            `in`?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                    logError("error closing in")
                }
            }
            out?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                    logError("error closing out")
                }
            }
            session?.disconnect()
            manager.unlockWrite(tmpFileNm)
        }
    }
}
