package com.evbetia.player.model.widget.ftp;

import com.evbetia.player.model.update.UpdateHandlerBase;

/**
 * The download state of one file the FTP services load into the content cache.
 */
public class FtpBinaryUpdateHandler extends UpdateHandlerBase<byte[]> {
}
