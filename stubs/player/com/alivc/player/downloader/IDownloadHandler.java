/*
 * Stand-in for the native downloader's callback interface (see Downloader).
 */
package com.alivc.player.downloader;

public interface IDownloadHandler {
    int onStatus(int what, int arg1, int arg2, String obj);
}
