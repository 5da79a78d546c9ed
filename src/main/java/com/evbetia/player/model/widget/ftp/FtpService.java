/*
 * Lists and downloads files from an FTP server into the local content cache, using the timeouts,
 * buffer size and resume limit from FtpServiceBase. list connects, logs in, tries MLSD and falls
 * back to LIST, and returns only the non-directory entries. loadData first compares the cached
 * copy with the listed entry and then with the server's MLST/LIST metadata. It downloads into a
 * ".part" cache key under a write lock, resumes after socket timeouts with a REST offset, then
 * signs and renames the temporary file into the real key. Each call gets its own FTPClient from
 * getClient and reports progress and failure through the update handler.
 */
package com.evbetia.player.model.widget.ftp;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.conf.IDependenciesProvider;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.util.time.TimeProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpService extends FtpServiceBase {
    /**
     * Orders entries by name in ascending String.compareTo order.
     */
    public static final Comparator<FtpEntry> byNameComparator = new Comparator<FtpEntry>() {
        @Override
        public int compare(FtpEntry ftpFile, FtpEntry ftpFile0) {
            return ftpFile.name.compareTo(ftpFile0.name);
        }
    };
    /**
     * Orders newest first: a larger timestamp returns -1, so 200 sorts before 100. Comparing
     * instead of subtracting keeps two long values from overflowing the int result.
     */
    public static final Comparator<FtpEntry> byDateComparator = new Comparator<FtpEntry>() {
        @Override
        public int compare(FtpEntry ftpFile, FtpEntry ftpFile0) {
            return ftpFile.timestamp > ftpFile0.timestamp ? -1 : ftpFile.timestamp < ftpFile0.timestamp ? 1 : 0;
        }
    };

    private ILogger logger;

    public FtpService(IAppContext appContext) {
        super(appContext);
        logger = appContext.getLogger();
    }

    /**
     * Checks the last reply for a positive-completion (2xx) code and otherwise throws an
     * IOException whose reply text is flattened onto one line.
     */
    private static void validateReply(FTPClient client, String action) throws IOException {
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            throw new IOException("FTP " + action +" error: " + client.getReplyString().replace('\n', ' ').replace('\r', ' ').trim());
        }
    }

    /**
     * Called right after getClient and before connect, so the connect timeout already applies to
     * the first connection.
     */
    private void setupFtpClient(FTPClient ftp) {
        ftp.setDataTimeout(DATA_TIMEOUT);
        ftp.setConnectTimeout(CONNECT_TIMEOUT);
        ftp.setBufferSize(BUFFER_SIZE);
    }

    /**
     * Returns a new client on every call, so list and loadData never share connection state;
     * subclasses can override it to supply another client.
     */
    protected FTPClient getClient() {
        return new FTPClient();
    }

    @Override
    protected List<FtpEntry> list(FtpConnectionInfo connectionInfo) throws SocketException, IOException {
        FTPClient ftp = getClient();
        setupFtpClient(ftp);

        if(logger.isDebug(this)) logger.debug(this, "ftp list request "+connectionInfo);
        String host = connectionInfo.host;
        String user = connectionInfo.user;
        String dir = connectionInfo.dir;
        ftp.connect(host);

        if(logger.isDebug(this)) logger.debug(this, ftp.getReplyString());
        // The connect reply is checked inline rather than through validateReply so that the socket
        // is disconnected before the exception is thrown.
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            ftp.disconnect();
            throw new IOException("FTP connect error: " + ftp.getReplyString().replace('\n', ' ').replace('\r', ' ').trim());
        }
        logTrace("connected to "+host);
        // From here on, the finally block disconnects on both success and failure, including a
        // failed login.
        try{
            ftp.login(user, connectionInfo.pswd);

            logTraceReply(ftp);
            validateReply(ftp, "login");
            if(isLogTrace()) logTrace("logged in to "+host+" as "+user);
            if(isLogTrace()) logTrace("entering passive mode");
            ftp.enterLocalPassiveMode();
            if(isLogTrace()) logTrace("listing files in '"+dir+"'");
            FTPFile[] ftpFiles;
            // MLSD is tried first. Any exception, including a negative reply rejected by
            // validateReply, falls back to a plain LIST of the same directory.
            try {
                ftpFiles = ftp.mlistDir(dir);
                validateReply(ftp, "mlist");
                logTraceReply(ftp);
            } catch (Exception e) {
                logTraceReply(ftp);
                if (isLogTrace()) logTrace("mlsd has failed, trying regular list (" + e + ")");
                ftpFiles = ftp.listFiles(dir);
                validateReply(ftp, "list");
                logTraceReply(ftp);
            }
            if(isLogTrace()) logTrace("list contains "+ftpFiles.length+" entries");

            List<FtpEntry> fileList = new ArrayList<FtpEntry>();
            // Only isDirectory is checked, so every other entry type reaches the result list.
            for(FTPFile file : ftpFiles) {
                if (!file.isDirectory()) {
                    fileList.add(new FtpEntry(connectionInfo, file));
                }
            }
            return fileList;
        } finally{
            ftp.disconnect();
        }
    }

    @Override
    public void loadData(FtpEntry ftpFile, FtpConnectionInfo connectionInfo, FtpBinaryUpdateHandler updateHandler, String cacheKey) throws IOException, InterruptedException {
        // A negative progress value is raised to 0 before any work starts.
        if(updateHandler.getLoadProgress() < 0) updateHandler.setLoadProgress(0);
        FTPClient ftp = getClient();
        setupFtpClient(ftp);

        InputStream in = null;
        OutputStream out = null;
        boolean success = false;
        File targetFileTmp = null;
        IContentCacheManager cacheManager;
        IDependenciesProvider dependenciesProvider = AppContext.getInstance();
        // The download goes to cacheKey + ".part". Its write lock is taken before the try block
        // and released as the last step of the outer finally.
        String tmpFileKey = cacheKey + ".part";
        cacheManager = dependenciesProvider.getCacheManager();
        targetFileTmp = dependenciesProvider.getCacheManager().getCachedFile(tmpFileKey);
        File targetFile = dependenciesProvider.getCacheManager().getCachedFile(cacheKey);

        cacheManager.lockWrite(tmpFileKey);

        try {
            long modified, remoteModified, fileSize;
            FTPFile file;
            // This first check needs no connection and uses the listed entry. For example, with a
            // listed timestamp of 1000, a stored timestamp of 1000 and equal sizes, the cached
            // file is dispatched and nothing is downloaded.
            if (targetFile.exists()) {
                modified = cacheManager.getModifiedTimestamp(cacheKey);
                if (ftpFile.timestamp <= modified && ftpFile.size == targetFile.length()) {
                    logTrace("ftp file "+ftpFile.name+" is not modified, skip loading");
                    dispatchExisting(targetFile, updateHandler);
                    success = true;
                    return;
                }
            } else {
                modified = 0;
            }

            logTrace("opening connection to "+connectionInfo);
            ftp.connect(connectionInfo.host);
            ftp.login(connectionInfo.user, connectionInfo.pswd);
            validateReply(ftp, "login");
            ftp.enterLocalPassiveMode();
            // The remote path is the configured directory joined to the entry name with "/".
            String filePath = connectionInfo.dir + "/" + ftpFile.name;
            file = null;
            // MLST is tried for the single file, and LIST of the same path is the fallback. When
            // LIST returns several entries, only the first one is used.
            try {
                file = ftp.mlistFile(filePath);
                validateReply(ftp, "mlist");
                logTraceReply(ftp);
            } catch (Exception e) {
                logTraceReply(ftp);
                if (isLogTrace()) logTrace("mlst has failed, trying regular list (" + e + ")");

                FTPFile[] files = ftp.listFiles(filePath);
                validateReply(ftp, "list");

                if (files != null && files.length > 0) {
                    if (files.length > 1)
                        logWarning("FTP server returned more than one file for file list request " + connectionInfo);
                    file = files[0];
                }
                logTraceReply(ftp);
            }
            // If the server no longer has the file, an existing cached copy is dispatched instead.
            // Because success is not set on this path, the finally block reports the download as
            // failed.
            if (file == null) {
                if (targetFile.exists()) {
                    dispatchExisting(targetFile, updateHandler);
                    return;
                } else{
                    throw new IOException("file was removed: " + ftpFile.name);
                }
            }

            // Cancellation is checked before any data transfer starts.
            if(updateHandler.isTerminated()){
                throw new InterruptedException("download has been canceled");
            }
            remoteModified = file.getTimestamp().getTimeInMillis();
            fileSize = file.getSize();

            // This second check uses the server's own metadata. A download is needed if there is
            // no cached file, the remote timestamp is newer than the stored one, or the sizes
            // differ.
            if (!targetFile.exists() || remoteModified > modified || fileSize != targetFile.length()) {

                logTrace("updating file " + ftpFile.name + " from " + connectionInfo);

            } else {
                logTrace("ftp file " + ftpFile.name + " is not modified on list, skip loading");

                dispatchExisting(targetFile, updateHandler);
                success = true;
                return;
            }
            // The size is cast to int because the handler tracks size and progress as int values.
            updateHandler.setLoadSize((int) fileSize);
            logDebug("reading data from "+filePath+" on "+connectionInfo);

            // Binary mode keeps the bytes unchanged during transfer.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            in = ftp.retrieveFileStream(filePath);
            in = new BufferedInputStream(in, 16 * 1024);

            if(!targetFileTmp.getParentFile().exists()) targetFileTmp.getParentFile().mkdirs();
            // The whole remote size must fit in the free space of the temporary file's directory;
            // otherwise the download is refused before anything is written.
            if(fileSize <= targetFileTmp.getParentFile().getFreeSpace()) {
                out = new BufferedOutputStream(new FileOutputStream(targetFileTmp), 128 * 1024);
            } else{
                throw new IOException("not enough free space to download file "+cacheKey+": it won't be downloaded");
            }

            byte[] buffer = new byte[8192];
            int count;
            long totalWritten = 0;
            // Progress dispatch is throttled: dispatchProgress runs only when more than 1000
            // elapsed-realtime units have passed since the last dispatch.
            long lastTsBytes = TimeProvider.elapsedRealtime();
            int retriesCount = 0;

            try {
                // Each pass reads until the stream ends, then leaves through the break. A
                // SocketTimeoutException instead triggers a reconnect and another pass, up to
                // RESUME_TRIES resumes.
                while(retriesCount <= RESUME_TRIES){
                    try {
                        while ((count = in.read(buffer)) > 0) {
                            // When cancelled, the output is closed before throwing, and the
                            // finally block then deletes the partial temporary file.
                            if (updateHandler.isTerminated()) {
                                logDebug("handler is terminated, interrupting download");
                                out.close();
                                out = null;
                                throw new InterruptedException("download has been canceled");
                            }
                            out.write(buffer, 0, count);
                            totalWritten += count;
                            // If more bytes arrive than the reported size, the load size is set to
                            // -1 so the handler treats the total as unknown.
                            if (fileSize < totalWritten) {
                                updateHandler.setLoadSize(-1);
                            }

                            updateHandler.setLoadProgress((int) totalWritten);
                            if(TimeProvider.elapsedRealtime() - lastTsBytes > 1000) {
                                lastTsBytes = TimeProvider.elapsedRealtime();
                                updateHandler.dispatchProgress(totalWritten);
                            }
                        }
                        break;
                    } catch (SocketTimeoutException e) {
                        // reconnect and resume the transfer from the bytes already written
                        try {
                            logDebug("timeout while downloading file from the FTP server: " + e.getClass().getSimpleName() + " " + e.getMessage());
                            // With RESUME_TRIES = 2, timeouts on passes 0 and 1 lead to a resume,
                            // and a timeout on pass 2 is rethrown. The finally block increments
                            // the counter whether the resume succeeds or throws.
                            if (retriesCount >= RESUME_TRIES)
                                throw e;
                            in.close();
                            logDebug("try to resume file download");
                            try {
                                // Abort failures are only logged, because the connection is
                                // dropped and reopened right after.
                                ftp.abort();
                            } catch (Throwable t) {
                                logDebug("failed to abort FTP connection: " + t.getMessage());
                            }
                            ftp.disconnect();
                            ftp.connect(connectionInfo.host);

                            ftp.login(connectionInfo.user, connectionInfo.pswd);
                            validateReply(ftp, "login");

                            ftp.setFileType(FTP.BINARY_FILE_TYPE);
                            ftp.enterLocalPassiveMode();
                            // REST asks the server to restart at the byte count already written.
                            // The output stream stays open, so if 5000 bytes were written, the
                            // resumed data is appended from offset 5000.
                            ftp.setRestartOffset(totalWritten);
                            in = ftp.retrieveFileStream(filePath);
                            // A null stream means the retrieve was refused, so the original
                            // timeout is rethrown instead of restarting from zero.
                            if(in == null) {
                                logDebug("The FTP server doesn't support REST command, not resuming download: " + ftp.getReplyString());
                                throw e;
                            } else {
                                in = new BufferedInputStream(in, 16 * 1024);
                            }
                        } finally {
                            ++retriesCount;
                        }
                    }
                }
                out.flush();
            } finally {
                if(out !=null){
                    out.close();
                    out = null;
                }
            }
            logDebug("done reading data from "+filePath+" on "+connectionInfo);
            targetFileTmp = new File(targetFileTmp.getAbsolutePath());
            // The temporary file is accepted if it holds at least the counted bytes, or if nothing
            // was counted. Even then, content under 2 bytes is rejected as empty.
            if(targetFileTmp.length() >= totalWritten || totalWritten <= 0) {
                if (targetFileTmp.length() < 2) throw new IOException("empty content received");
                try {
                    // The final key is also write-locked while its signature is created, the file
                    // is renamed and the timestamp is stored, so these three steps change the
                    // entry together.
                    cacheManager.lockWrite(cacheKey);
                    cacheManager.createSignatureFile(cacheKey, targetFileTmp);
                    renameFile(targetFileTmp, targetFile);
                    // The server's timestamp is stored, and it is what later calls compare against
                    // in the two freshness checks.
                    cacheManager.setModifiedTimestamp(cacheKey, remoteModified);
                } finally{
                    cacheManager.unlockWrite(cacheKey);
                }
                logDebug("renamed tmp to cache file " + targetFile + " for " + filePath + " on " + connectionInfo);
                updateHandler.dispatchProgress(totalWritten);
                success = true;
            } else{
                success = false;
                throw new IOException("error writing to disk");
            }
        } finally {
            // The handler's failure flag reflects success. The temporary file is deleted on both
            // paths, and the streams are closed only if still open.
            if (!success) {
                updateHandler.setDownloadFailed(true);
                if(targetFileTmp != null) targetFileTmp.delete();
            } else {
                updateHandler.setDownloadFailed(false);
                targetFileTmp.delete();
            }
            if (in != null) {
                try{in.close();}catch(Exception e){logError("error closing in");}
            }
            if (out != null) {
                try{out.close();}catch(Exception e){logError("error closing out");}
            }
            // The connection is dropped only if it is still open, and the temporary key's lock is
            // released last.
            if(ftp != null && ftp.isConnected()) ftp.disconnect();
            cacheManager.unlockWrite(tmpFileKey);
        }
    }

    /**
     * Logs the last server reply, only when trace logging is enabled.
     */
    private void logTraceReply(FTPClient ftp) {
        if(isLogTrace()) logTrace(ftp.getReplyString());
    }
}
