/*
 * Downloads one URL to a local file over HttpURLConnection, streaming it in 8 KB chunks while
 * updating a ProgressInfo and an MD5 digest. The constructor assigns a SnowFlake id and sets the
 * status to DOWNLOADING. executeDownload does the transfer on the calling thread, and
 * getProgressInfo exposes the same ProgressInfo object it updates. cancel has an effect only once
 * executeDownload has opened the connection. md5 returns the digest Base64-encoded; because
 * digest() resets the digest, it should be called once, after the download completes.
 */
package com.mellanix.baize.core.support;

import com.mellanix.baize.common.util.Base64Utils;
import com.mellanix.baize.common.util.FileUtils;
import com.mellanix.baize.common.util.SnowFlake;
import com.mellanix.baize.core.entity.ProgressInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDownloader {

    private static final Logger log = LoggerFactory.getLogger(FileDownloader.class);

    // 缓冲区大小 (8KB)
    private static final int BUFFER_SIZE = 8192;

    private final ProgressInfo progressInfo;

    private final String srcUrl;

    private HttpURLConnection connection;

    private String targetPath;

    private MessageDigest messageDigest;

    /**
     * Static, so every downloader in the JVM draws its ids from one shared generator.
     */
    private static final SnowFlake snowFlake = new SnowFlake();

    public FileDownloader(String srcUrl, String targetPath) {
        Long id = snowFlake.nextId();
        this.srcUrl = srcUrl;
        this.targetPath = targetPath;
        this.progressInfo = new ProgressInfo();
        this.progressInfo.setId(id);
        this.progressInfo.setStatus(ProgressInfo.Status.DOWNLOADING);
        this.progressInfo.setTotal(0L);
        this.progressInfo.setCurrent(0L);
        try {
            // If MD5 is unavailable the digest stays null. The update in the read loop has its own
            // try, so the download still proceeds without it.
            this.messageDigest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            log.error("get message digest error", e);
        }

    }

    /**
     * Setting CANCELED before disconnecting means the read failure this causes in executeDownload
     * keeps CANCELED instead of overwriting it with ERROR.
     */
    public void cancel() {
        if (connection != null) {
            progressInfo.setStatus(ProgressInfo.Status.CANCELED);
            connection.disconnect();
            // 删除未完成的文件
            File file = new File(targetPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    public String md5() {
        return Base64Utils.encode2Str(this.messageDigest.digest());
    }

    public void executeDownload() {

        try {
            // 创建目标文件
            File file = new File(targetPath);
            // Any existing file at the target is removed first, so each download starts from an
            // empty file.
            if (file.exists()) {
                file.delete();
            }
            FileUtils.createFileDir(file);
            file.createNewFile();
        } catch (IOException e) {
            log.error("create file error", e);
            progressInfo.setErrorMsg(e.getMessage());
            if (progressInfo.getStatus() != ProgressInfo.Status.CANCELED) {
                progressInfo.setStatus(ProgressInfo.Status.ERROR);
            }
            connection = null;
            return;
        }

        try (FileOutputStream targetStream = new FileOutputStream(targetPath)) {
            URL url = new URL(srcUrl);
            progressInfo.setStatus(ProgressInfo.Status.DOWNLOADING);
            connection = (HttpURLConnection) url.openConnection();
            
            // 获取文件大小
            long fileSize = connection.getContentLengthLong();
            long downloaded = 0;
            progressInfo.setTotal(fileSize);
            // 读取数据并写入文件
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    targetStream.write(buffer, 0, bytesRead);
                    downloaded += bytesRead;
                    // 更新进度
                    progressInfo.setCurrent(downloaded);
                    // 更新MD5
                    try {
                        messageDigest.update(buffer, 0, bytesRead);
                    } catch (Exception e){
                        log.error("update message digest error", e);
                    }
                }
                // COMPLETED is reached only when the stream ends normally; any exception skips
                // this line.
                progressInfo.setCurrent(downloaded);
                progressInfo.setStatus(ProgressInfo.Status.COMPLETED);
            }
        } catch (Exception e){
            log.error("download file error", e);
            progressInfo.setErrorMsg(e.getMessage());
            if (progressInfo.getStatus() != ProgressInfo.Status.CANCELED) {
                progressInfo.setStatus(ProgressInfo.Status.ERROR);
            }
            // Clearing the connection makes a later cancel do nothing, so it neither disconnects
            // nor deletes the file.
            connection = null;
        }
    }

}
