/*
 * Turns a listing entry from either client library, or a saved JSON object, into name, size and
 * timestamp fields, and writes them back as a JSON object string. toJson and the JsonObject
 * constructor use the same three keys, so an entry survives the round trip.
 */
package com.evbetia.player.model.widget.ftp;

import com.google.gson.JsonObject;
import com.jcraft.jsch.ChannelSftp;

import org.apache.commons.net.ftp.FTPFile;

/**
 * One listed remote file. The timestamp keeps the unit its protocol's loadData stores as the cached
 * file's time: milliseconds for FTP/FTPS, seconds for SFTP.
 */
public class FtpEntry {
    public String name;
    public long size;
    public long timestamp;

    public FtpEntry(FtpConnectionInfo connectionInfo, FTPFile file) {
        name = file.getName();
        size = file.getSize();
        // FTPFile gives a Calendar; getTimeInMillis turns it into epoch milliseconds.
        timestamp = file.getTimestamp().getTimeInMillis();
    }

    public FtpEntry(FtpConnectionInfo connectionInfo, ChannelSftp.LsEntry entry) {
        name = entry.getFilename();
        size = entry.getAttrs().getSize();
        // getMTime gives epoch seconds as an int, which is widened to long unchanged.
        timestamp = entry.getAttrs().getMTime();
    }

    /**
     * A missing key makes json.get return null, and the following call then throws
     * NullPointerException.
     */
    public FtpEntry(JsonObject json) {
        name = json.get("name").getAsString();
        size = json.get("size").getAsLong();
        timestamp = json.get("timestamp").getAsLong();
    }

    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("size", size);
        json.addProperty("timestamp", timestamp);
        return json.toString();
    }
}
