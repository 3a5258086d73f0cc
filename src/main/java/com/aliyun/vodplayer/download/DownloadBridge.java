/*
 * Wraps a native Downloader and turns its raw status callbacks into typed listener calls on the
 * main thread. The Downloader is built with downloadHandler, whose onStatus posts each (what,
 * arg1, arg2, obj) tuple to mainHandler. handleMessage routes each tuple by message kind and
 * status to the progress, info or error handler. Those handlers parse the payload and call an
 * inner listener, which logs the event and forwards it to the caller's listener if one is set.
 * startDownload resets the progress high-water mark that handleProgressMessage keeps between
 * reports.
 */
package com.aliyun.vodplayer.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alivc.player.downloader.Downloader;
import com.alivc.player.downloader.IDownloadHandler;
import com.aliyun.vodplayer.utils.VcPlayerLog;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadBridge {

    private static final String TAG = DownloadBridge.class.getSimpleName();
    /**
     * Created once in the constructor and bound to downloadHandler, so every status report from it
     * arrives through that handler and only reaches this instance's listeners.
     */
    private Downloader downloader;

    /**
     * 本次下载过程中收到的最大进度，每次开始下载时清零
     */
    private int maxProgress = 0;
    //底层下载状态监听
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            //底层状态
            int statusType = msg.arg1;
            int code = msg.arg2;

            // String concatenation turns a null obj into the text "null". The JSON handlers reject
            // that with a JSONException, which is only printed.
            String customData = "" + msg.obj;
            VcPlayerLog.w(TAG, "底层返回出来的消息消息：: what = " + what + " , arg0 = " + statusType + " , arg1 = " + code + "， customData = " + customData);

            // Only message kind 9 is acted on. Inside it, arg1 value 24 goes to progress, 26 to
            // info and 25 to errors. Any other kind or status is just logged.
            switch (what) {
                case 9: {
                    //进度
                    if (statusType == 24) {
                        handleProgressMessage(code, customData);

                    } else if (statusType == 26) {
                        handleInfoMessage(code, customData);
                    } else if (statusType == 25) { //底层错误
                        handleErrorMessage(code, customData);
                    } else {
                        VcPlayerLog.w(TAG, "没有处理的底层状态消息：: what = " + what + " , arg0 = " + statusType + " , arg1 = " + code);
                    }
                    break;
                }

                default:
                    VcPlayerLog.w(TAG, "没有处理的底层消息：: what = " + what + " , arg0 = " + statusType + " , arg1 = " + code);
                    break;
            }

        }
    };

    /**
     * Expects a JSON payload with url and progress. A parse failure is printed and no listener is
     * called.
     */
    private void handleProgressMessage(int code, String customData) {
        try {
            JSONObject jsonObject = new JSONObject(customData);
            String url = jsonObject.getString("url");
            int progress = jsonObject.getInt("progress");
            // Keeps a high-water mark so callers never see progress go backwards within one
            // download. For example, reports of 40 then 35 both forward 40.
            if (progress > maxProgress) {
                maxProgress = progress;
            }
            // Forwards maxProgress, not the value just parsed.
            innerProgressListener.onProgress(url, maxProgress);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleErrorMessage(int code, String customData) {
        try {
            JSONObject jsonObject = new JSONObject(customData);
            String url = jsonObject.getString("url");
            String errorMsg = jsonObject.getString("msg");
            // The error code comes from msg.arg2, not from the payload; the JSON supplies only url
            // and msg.
            innerErrorListener.onError(url, code, errorMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleInfoMessage(int code, String customData) {
        // Codes 12, 13 and 14 pass the raw payload string straight through as the url argument.
        // Only code 16 is parsed as JSON, for url and index.
        if (code == 12) {
            innerCompletionListener.onCompletion(customData);
        } else if (code == 13) {
            innerStartListener.onStart(customData);
        } else if (code == 14) {
            innerStopListener.onStop(customData);
        } else if (code == 16) {

            try {
                JSONObject jsonObject = new JSONObject(customData);
                String url = jsonObject.getString("url");
                // A missing or non-integer index throws JSONException, so no index update is
                // delivered for that message.
                int index = jsonObject.getInt("index");
                innerIndexListener.onIndexUpdate(url, index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            VcPlayerLog.w(TAG, "没有处理的Info消息：: code = " + code);
        }
    }

    /**
     * Posting through mainHandler moves all parsing and listener work onto the main looper,
     * whatever thread the Downloader calls from. Messages are handled in the order they were sent.
     */
    private IDownloadHandler downloadHandler = new IDownloadHandler() {
        @Override
        public int onStatus(int what, int arg1, int arg2, String obj) {
            Message msg = mainHandler.obtainMessage(what, arg1, arg2, obj);
            mainHandler.sendMessage(msg);
            // The return value is always 0, whatever the message.
            return 0;
        }
    };

    public interface StartListener {
        void onStart(String url);
    }

    /**
     * Inner listeners are the fixed targets of the message handlers. The matching public listener
     * field may be null, in which case the event is only logged.
     */
    private StartListener innerStartListener = new StartListener() {
        @Override
        public void onStart(String url) {
            VcPlayerLog.d(TAG, "innerDownloadStartListener , url = " + url);
            if (null != startListener) {
                startListener.onStart(url);
            }
        }
    };
    private StartListener startListener = null;

    public interface ProgressListener {
        void onProgress(String url, int progress);
    }

    private ProgressListener innerProgressListener = new ProgressListener() {
        @Override
        public void onProgress(String url, int progress) {
            VcPlayerLog.d(TAG, "innerDownloadProgressListener , url = " + url + " , progress = " + progress + "kb/s");
            if (null != progressListener) {
                progressListener.onProgress(url, progress);
            }
        }
    };
    private ProgressListener progressListener = null;

    public interface ErrorListener {
        void onError(String url, int code, String msg);
    }

    private ErrorListener innerErrorListener = new ErrorListener() {
        @Override
        public void onError(String url, int errorCode, String msg) {
            VcPlayerLog.d(TAG, "innerDownloadErrorListener , url = " + url + ", code = " + errorCode + ", msg = " + msg);
            if (null != errorListener) {
                errorListener.onError(url, errorCode, msg);
            }
        }
    };
    private ErrorListener errorListener = null;

    public interface StopListener {
        void onStop(String url);
    }

    private StopListener innerStopListener = new StopListener() {
        @Override
        public void onStop(String url) {
            VcPlayerLog.d(TAG, "innerDownloadStopListener , url = " + url);
            if (null != stopListener) {
                stopListener.onStop(url);
            }
        }
    };
    private StopListener stopListener = null;

    public interface CompletionListener {
        void onCompletion(String url);
    }

    private CompletionListener innerCompletionListener = new CompletionListener() {
        @Override
        public void onCompletion(String url) {
            VcPlayerLog.d(TAG, "innerDownloadCompletionListener , url = " + url);
            if (null != completionListener) {
                completionListener.onCompletion(url);
            }
        }
    };
    private CompletionListener completionListener = null;

    /**
     * Passing null detaches the caller; later index updates are then only logged. The other
     * setters below behave the same way.
     */
    public void setIndexListener(M3u8IndexListener listener) {
        indexListener = listener;
    }

    public interface M3u8IndexListener {
        void onIndexUpdate(String url, int index);
    }

    private M3u8IndexListener innerIndexListener = new M3u8IndexListener() {
        @Override
        public void onIndexUpdate(String url, int index) {
            VcPlayerLog.d(TAG, "innerOnDownloadM3u8IndexUpdateListener , url = " + url + "  , index = " + index);
            if (null != indexListener) {
                indexListener.onIndexUpdate(url, index);
            }
        }
    };
    private M3u8IndexListener indexListener;


    //--------业务

    public DownloadBridge() {
        // Each bridge owns its own Downloader, so stopping or clearing affects only downloads
        // started through this instance.
        downloader = new Downloader(downloadHandler);
    }

    public void setSourceKey(String sourceKey, int circleCount) {
        downloader.setDownloadSourceKey(sourceKey, circleCount);
    }

    public void setSaveFilePath(String saveFilePath) {
        downloader.setSaveMp4Path(saveFilePath);
    }

    public void setM3u8SavePath(String savePath, String dirPath) {
        downloader.setSaveM3u8Path(savePath, dirPath);

    }

    public int startDownload(String url, String format, int maxIndex) {

        // Cleared before starting so a new download's progress is not held at the previous
        // download's peak.
        maxProgress = 0;

        VcPlayerLog.d(TAG, "sourceUrl = " + url + " , fromat = " + format + " , m3u8Index = " + maxIndex);
        // Returns the Downloader's result code unchanged.
        return downloader.startDownloadMedia(url, format, maxIndex);
    }


    public void stopDownload() {
        downloader.stopDownloadMedia();
    }

    public void clearDownloads() {
        downloader.clearDownloadMedias();
    }


    public void setStartListener(StartListener listener) {
        startListener = listener;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void setStopListener(StopListener listener) {
        stopListener = listener;
    }

    public void setCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }
}
