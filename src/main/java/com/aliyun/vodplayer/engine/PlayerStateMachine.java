/*
 * Tracks the player's current state, starting at Idle, and answers whether an action is allowed in
 * it, logging a warning when it is not. canPerform only checks; it never changes the state, so the
 * owning code must call setState itself after each transition.
 */
package com.aliyun.vodplayer.engine;

import com.aliyun.vodplayer.media.IAliyunVodPlayer;
import com.aliyun.vodplayer.utils.VcPlayerLog;

public class PlayerStateMachine {
    private static final String TAG = PlayerStateMachine.class.getSimpleName();
    private IAliyunVodPlayer.PlayerState state = IAliyunVodPlayer.PlayerState.Idle;

    /**
     * NoLimit covers any action that is allowed in every state except Error.
     */
    enum Action {
        Prepare, Start, Pause, Release, Stop, Seek, ChangeQuality, NoLimit
    }

    /**
     * 判断操作能否在当前状态下进行
     *
     * @param action 操作
     * @return 能否进行
     */
    public boolean canPerform(Action action) {
        boolean canDo = false;
        if (action == Action.Prepare) {
            canDo = state == IAliyunVodPlayer.PlayerState.Idle
                    || state == IAliyunVodPlayer.PlayerState.Stopped
                    || state == IAliyunVodPlayer.PlayerState.Replay
                    || state == IAliyunVodPlayer.PlayerState.ChangeQuality;
        } else if (action == Action.Start) {
            canDo = state == IAliyunVodPlayer.PlayerState.Prepared
                    || state == IAliyunVodPlayer.PlayerState.Paused;
        } else if (action == Action.Seek) {
            canDo = state == IAliyunVodPlayer.PlayerState.Started
                    || state == IAliyunVodPlayer.PlayerState.Paused
                    || state == IAliyunVodPlayer.PlayerState.Prepared;
        } else if (action == Action.ChangeQuality) {
            // Quality change needs playback under way, Started or Paused; unlike Seek, Prepared
            // alone is not enough.
            canDo = state == IAliyunVodPlayer.PlayerState.Started
                    || state == IAliyunVodPlayer.PlayerState.Paused;
        } else if (action == Action.Pause) {
            canDo = state == IAliyunVodPlayer.PlayerState.Started;
        } else if (action == Action.Stop) {
            // Stop and Release pass in every state, Error included, so a failed player can still
            // be shut down.
            canDo = true;
        } else if (action == Action.Release) {
            canDo = true;
        } else if (action == Action.NoLimit) {
            canDo = state != IAliyunVodPlayer.PlayerState.Error;
        }

        if (!canDo) {
            VcPlayerLog.w(TAG, "播放器无法在" + state + "状态下进行" + action + "的操作");
        } else {
            VcPlayerLog.d(TAG, "播放器进行" + action);
        }
        return canDo;
    }

    /**
     * Package-private, so only classes in this package can move the state; no check against
     * canPerform is made here.
     */
    void setState(IAliyunVodPlayer.PlayerState state) {
        this.state = state;
    }

    public IAliyunVodPlayer.PlayerState getState() {
        return state;
    }
}
