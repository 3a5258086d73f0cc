/*
 * Holds what the download manager is configured with: the save directory, the secret image path,
 * and a concurrency limit that stays 1 until setMaxNums changes it.
 */
package com.aliyun.vodplayer.downloader;

/**
 * 下载配置：保存目录、加密视频所需的密钥图片，以及同时下载的数量.
 */
public class AliyunDownloadConfig {
    private String downloadDir;
    private String secretImagePath;
    private int maxNums = 1;

    public String getDownloadDir() {
        return downloadDir;
    }

    public void setDownloadDir(String downloadDir) {
        this.downloadDir = downloadDir;
    }

    public String getSecretImagePath() {
        return secretImagePath;
    }

    public void setSecretImagePath(String secretImagePath) {
        this.secretImagePath = secretImagePath;
    }

    public int getMaxNums() {
        return maxNums;
    }

    public void setMaxNums(int maxNums) {
        this.maxNums = maxNums;
    }
}
