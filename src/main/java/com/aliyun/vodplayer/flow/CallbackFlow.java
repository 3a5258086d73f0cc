/*
 * Base for one-shot tasks that report a result or an error to a Listener. start() runs the
 * subclass's execute() on VodPlayerImpl's shared executor, on a new thread if there is none, or
 * directly on the caller's thread when inThread is false. From execute(), postResult and postError
 * build a Message (what 1 for a result, 0 for an error). They either queue it on a main-looper
 * Handler, so the listener runs on the main thread, or dispatch it at once on the current thread.
 * start() and the post methods both read inThread, so it must not change while a task is running.
 */
package com.aliyun.vodplayer.flow;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.aliyun.vodplayer.engine.VodPlayerImpl;

import java.util.concurrent.ExecutorService;

/**
 * <br/>
 * <p>
 * 带结果回调的异步流程控制者
 * </p>
 *
 */
public abstract class CallbackFlow<T> {
    /**
     * May be null; the forwarding listener then drops results and errors silently.
     */
    private CallbackFlow.Listener listener = null;
    private boolean inThread = true;

    public void setInThread(boolean inThread) {
        this.inThread = inThread;
    }

    /**
     * <br/>
     * <p>
     * 流程控制结果回调
     * </p>
     *
     * @param <T> 结果类型
     */
    public interface Listener<T> {
        /**
         * 结果成功回调
         */
        void onResult(T result);

        /**
         * 流程失败回调
         */
        void onError(int code, String error);
    }

    /**
     * Wraps the real listener with null checks so dispatchMessage can call it unconditionally.
     */
    private CallbackFlow.Listener forwardListener = new Listener() {
        @Override
        public void onResult(Object result) {
            if (listener != null) {
                listener.onResult(result);
            }
        }

        @Override
        public void onError(int code, String error) {
            if (listener != null) {
                listener.onError(code, error);
            }
        }
    };

    /**
     * Bound to the main looper, so in threaded mode every listener call runs on the main thread,
     * whichever thread posted it.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            CallbackFlow.this.dispatchMessage(msg);
        }
    };

    public CallbackFlow(Listener listener) {
        this.listener = listener;
    }

    // what: 1 为结果消息，0 为错误消息
    private void dispatchMessage(Message msg) {
        // Messages with any other what value are ignored.
        if (msg.what == 1) {
            forwardListener.onResult(msg.obj);
        } else if (msg.what == 0) {
            forwardListener.onError(msg.arg1, (String) msg.obj);
        }
    }

    public void start() {
        if (inThread) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    execute();
                }
            };
            ExecutorService service = VodPlayerImpl.getThreadExecutor();
            // With no shared executor, each start() spawns its own unpooled thread.
            if (service == null) {
                new Thread(runnable).start();
            } else {
                service.execute(runnable);
            }
        } else {
            execute();
        }
    }

    public abstract void execute();

    /**
     * 发送结果消息
     */
    public void postResult(final Object responseInfo) {
        Message msg = obtainMessage();
        msg.what = 1;
        msg.obj = responseInfo;
        deliver(msg);
    }

    /**
     * 发送错误消息
     */
    public void postError(int errorCode, String errorMsg) {
        Message msg = obtainMessage();
        msg.what = 0;
        msg.arg1 = errorCode;
        msg.obj = errorMsg;
        deliver(msg);
    }

    /**
     * Threaded mode takes a message from the handler's pool because it will be queued; synchronous
     * mode uses a plain Message, since it is only read once and never queued.
     */
    private Message obtainMessage() {
        if (inThread) {
            return handler.obtainMessage();
        } else {
            return new Message();
        }
    }

    /**
     * In synchronous mode the listener runs before postResult or postError returns, on the same
     * thread as execute().
     */
    private void deliver(Message msg) {
        if (inThread) {
            handler.sendMessage(msg);
        } else {
            dispatchMessage(msg);
        }
    }
}
