/*
 * Wraps a native TBMPlayer behind two threads. Public controls such as prepare, play, pause,
 * seekTo and destroy only post numbered messages to a handler on a worker HandlerThread, and the
 * worker then runs the matching private method against the player. Player status callbacks flow
 * the other way: they become messages on a main-looper handler, which maps status codes to
 * listener calls, error codes and statistics reports. While playing, a one-second buffer poll and
 * a 30-second ProgressReporter run, and stop, pause and destroy cancel both. setPlayInfo must come
 * before prepare.
 */
package com.aliyun.vodplayer.control;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.alivc.player.IPlayingHandler;
import com.alivc.player.TBMPlayer;
import com.aliyun.vodplayer.playinfo.response.PlayInfo;
import com.aliyun.vodplayer.report.CostReport;
import com.aliyun.vodplayer.report.DecoderCostReport;
import com.aliyun.vodplayer.report.DragReport;
import com.aliyun.vodplayer.report.ErrorEventReport;
import com.aliyun.vodplayer.report.LoadCostReport;
import com.aliyun.vodplayer.report.Logger;
import com.aliyun.vodplayer.report.PlayErrorReport;
import com.aliyun.vodplayer.report.ProgressReport;
import com.aliyun.vodplayer.report.SeekCostReport;
import com.aliyun.vodplayer.report.VideoTimeReport;
import com.aliyun.vodplayer.media.AliyunErrorCode;
import com.aliyun.vodplayer.media.IAliyunVodPlayer;
import com.aliyun.vodplayer.utils.VcPlayerLog;

import java.util.HashMap;
import java.util.Map;

public class VodPlayerCore {
	private static final String LOG_TAG = VodPlayerCore.class.getSimpleName();

	// 上下文句柄
	private Context context = null;
	// 音量控制
	private VolumeController volumeController = null;
	// 线程控制
	private HandlerThread mediaThread = null;// 工作线程
	private Handler mediaHandler = null; // 用于控制播放的工作线程
	// 播放进度汇报
	private ProgressReporter progressReporter = null;

	// 播放控制句柄
	private TBMPlayer player = null;
	/**
	 * Passed unchanged as the mode argument of player.prepare, and nothing in this class changes
	 * it.
	 */
	private int prepareMode = 1;

	// 播放参数
	private String playUrl = null; // 播放URI
	private String decryptKey = null;
	/**
	 * This is the same value setPlayInfo restores for unencrypted content.
	 */
	private int circleCount = 10;
	private Surface surface = null; // 播放Surface
	/**
	 * Consumed by the next preparePlayer and then reset to 0, so it applies to one prepare only.
	 */
	private int startPosition = 0; // 开始播放位置

	// 缓存参数
	private boolean cacheEnabled = false;
	private String cacheDir = null;
	private int cacheMaxDuration = 0;
	private long cacheMaxSize = 0;

	// 播放互动回调
	private IAliyunVodPlayer.OnVideoSizeChangedListener videoSizeListener = null;
	private IAliyunVodPlayer.OnBufferingUpdateListener bufferingListener = null;
	private IAliyunVodPlayer.OnSeekCompleteListener seekCompleteListener = null;
	private IAliyunVodPlayer.OnCompletionListener completionListener = null;
	private IAliyunVodPlayer.OnPreparedListener preparedListener = null;
	private IAliyunVodPlayer.OnErrorListener errorListener = null;
	private IAliyunVodPlayer.OnInfoListener infoListener = null;
	private IAliyunVodPlayer.OnStoppedListener stoppedListener = null;

	/**
	 * Holds the mapped code of the most recent notifyError and starts at the success code.
	 */
	private int lastErrorCode = AliyunErrorCode.ALIVC_SUCCESS.getCode();

	private IPlayingHandler playingHandler;

	private Handler mainHandler = new Handler(Looper.getMainLooper()) {
		// Each message is handled under the core's lock, which destroyPlayer holds while it
		// releases the player and clears the fields read here.
		@Override
		public void dispatchMessage(Message msg) {
			synchronized (VodPlayerCore.this) {
				super.dispatchMessage(msg);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			int arg0 = msg.arg1;
			int arg1 = msg.arg2;
			// Java string concatenation gives the text "null" when msg.obj is null.
			String customData = "" + msg.obj;

			// what selects the status group, arg0 the sub-status within it, and arg1 a detail
			// code.
			switch (what) {
				case 0:
					// A sub-status of 5 maps arg1 1 to no network and 17 to the key-fetch error.
					// Any other detail stays invalid input file.
					if (arg0 == 5) { // ERROR
						AliyunErrorCode aliErrorCode = AliyunErrorCode.ALIVC_ERR_INVALID_INPUTFILE;
						if (arg1 == 1) {
							aliErrorCode = AliyunErrorCode.ALIVC_ERR_NO_NETWORK;
						} else if (arg1 == 17) {
							aliErrorCode = AliyunErrorCode.ALIVC_ERR_DONWNLOAD_GET_KEY;
						}
						notifyError(aliErrorCode.getCode(), arg0, aliErrorCode.getDescription());
					}
					break;
				case 1:
					// Sub-statuses 20, 21 and 22 become info codes 101, 102 and 105, and only 105
					// carries arg1 on. The checks are separate ifs, but one arg0 can match only
					// one of them.
					if (arg0 == 20) {
						if (infoListener != null) {
							infoListener.onInfo(101, 0);
						}
					}
					if (arg0 == 21) {
						if (infoListener != null) {
							infoListener.onInfo(102, 0);
						}
					}
					if (arg0 == 22) {
						if (infoListener != null) {
							infoListener.onInfo(105, arg1);
						}
					}
					if (arg0 == 23) {
						AliyunErrorCode aliErrorCode = AliyunErrorCode.ALIVC_ERROR_LOADING_TIMEOUT;
						notifyError(aliErrorCode.getCode(), arg0, aliErrorCode.getDescription());
					}
					// For sub-status 8, detail 2 means read-data failure and every other detail
					// means no network.
					if (arg0 == 8) {
						AliyunErrorCode aliErrorCode = AliyunErrorCode.ALIVC_ERR_NO_NETWORK;
						if (arg1 == 2) {
							aliErrorCode = AliyunErrorCode.ALIVC_ERR_READ_DATA_FAILED;
						}
						notifyError(aliErrorCode.getCode(), arg0, aliErrorCode.getDescription());
					}

					break;
				case 2:
					if (arg0 == 18) { // STOP
						if (arg1 == 1) {
							// End of file
							stop();
							if (completionListener != null) {
								completionListener.onCompletion();
							}
						}
					} else if (arg0 == 17) { // SEEK_COMPLTE
						if (seekCompleteListener != null) {
							seekCompleteListener.onSeekComplete();
						}
					} else if (arg0 == 16) {
						if (stoppedListener != null) {
							stoppedListener.onStopped();
						}
					}

					break;
				case 3: // PREPARED
					if (arg0 == 3) {
						if (preparedListener != null) {
							preparedListener.onPrepared();
						}

					} else if (arg0 == 5) {
						AliyunErrorCode aliErrorCode = AliyunErrorCode.ALIVC_ERR_INVALID_INPUTFILE;
						notifyError(aliErrorCode.getCode(), arg0, aliErrorCode.getDescription());
					} else if (arg0 == 2) {
						AliyunErrorCode aliErrorCode = AliyunErrorCode.ALIVC_ERR_NO_SUPPORT_CODEC;
						if (arg1 == 6) {
							aliErrorCode = AliyunErrorCode.ALIVC_ERROR_NO_INPUTFILE;
						} else if (arg1 == 8) {
							aliErrorCode = AliyunErrorCode.ALIVC_ERR_NO_SUPPORT_CODEC;
						} else if (arg1 == 7) {
							aliErrorCode = AliyunErrorCode.ALIVC_ERR_NO_MEMORY;
						} else if (arg1 == 3 || arg1 == 2 || arg1 == 9) {
							aliErrorCode = AliyunErrorCode.ALIVC_ERR_INVALID_INPUTFILE;
						}
						notifyError(aliErrorCode.getCode(), arg0, aliErrorCode.getDescription());
					}
					break;
				case 6: // VIDEO_SIZE_CHANGED
					if (videoSizeListener != null) {
						videoSizeListener.onVideoSizeChanged(arg0, arg1);
					}
					break;
				case 8:
					if (infoListener != null) {
						infoListener.onInfo(3, 0);
					}
					break;
				case 10: // NEED_AUTHENTICATE
					AliyunErrorCode aliErrorCode = AliyunErrorCode.ALIVC_ERR_NOTAUTH;
					notifyError(aliErrorCode.getCode(), arg0, aliErrorCode.getDescription());
					break;
				// This poll re-arms itself through startBufferUpdates, so it repeats about once a
				// second until stopBufferUpdates removes it. For example, bufferPos 45000 with
				// duration 180000 rounds to 25 percent.
				case 100: {
					// 更新总体缓冲进度
					int duration = getDuration();
					int bufferPos = getBufferPosition();
					// A stream without a duration, such as a live one, has no percent to report.
					int percent = duration > 0 ? Math.round(bufferPos * 100.0f / duration) : 0;
					VcPlayerLog.d(LOG_TAG, "更新总体缓冲进度 " + percent + "%"
							+ ", duration " + duration);
					if (bufferingListener != null) {
						bufferingListener.onBufferingUpdate(percent);
					}

					startBufferUpdates();
					break;
				}
				// Builds the string map reportStatistics expects, using arg0 as the info type and
				// arg1 as the video time.
				case 7: {
					Map<String, String> info = new HashMap<String, String>();
					info.put("videoTime", arg1 + "");
					info.put("infoType", arg0 + "");
					switch (arg0) {
						case 5:
						case 3:
						case 8:
							info.put("costTime", customData);
							break;

						//播放时seek
						case 2:
							// For a seek, arg1 fills both videoTime and seekTime.
							info.put("seekTime", arg1 + "");
							break;
					}
					reportStatistics(info);
				}

				default:
					break;
			}
		}
	};

	/**
	 * Returns 0 rather than vDef when no player has been created or after destroy.
	 */
	public long getLongProperty(int key, long vDef) {
		if (player != null) {
			return player.getPropertyLong(key, vDef);
		} else {
			return 0;
		}
	}

	/**
	 * Like getLongProperty, this returns 0, not vDef, when there is no player.
	 */
	public double getDoubleProperty(int key, double vDef) {
		if (player != null) {
			return player.getPropertyDouble(key, vDef);
		} else {
			return 0;
		}
	}

	/**
	 * Requires numeric infoType and videoTime strings, and seekTime for type 2. A missing or
	 * non-numeric value makes parseInt throw NumberFormatException. Types at or below 0 are
	 * ignored.
	 */
	public void reportStatistics(Map<String, String> info) {
		int infoType = Integer.parseInt(info.get("infoType"));
		int videoTime = Integer.parseInt(info.get("videoTime"));
		if (infoType <= 0) {
			return;
		}
		switch (infoType) {
			case 1:
				DecoderCostReport.DecoderCostArgs decoderCostArgs = new DecoderCostReport.DecoderCostArgs();
				decoderCostArgs.mode = DecoderCostReport.Mode.fixed;
				decoderCostArgs.videoTime = videoTime;
				decoderCostArgs.bufferCost = (long) getDoubleProperty(18001, 0);
				decoderCostArgs.renderCost = (long) getDoubleProperty(18002, 0);
				decoderCostArgs.decodeCost = (long) getDoubleProperty(18004, 0);
				DecoderCostReport.report(decoderCostArgs, context);
				break;
			case 2:
				int seekTime = Integer.parseInt(info.get("seekTime"));
				DragReport.DragArgs dragArgs = new DragReport.DragArgs();
				dragArgs.dragFromTimestamp = videoTime;
				dragArgs.dragToTimestamp = seekTime;
				DragReport.report(dragArgs, context);
				break;
			case 3:
				SeekCostReport.SeekCostArgs seekCostArgs = new SeekCostReport.SeekCostArgs();
				seekCostArgs.videoTime = videoTime;
				// Elapsed time is measured from the static start time held by DragReport, and that
				// time is reset to -1 after reporting.
				seekCostArgs.cost = System.currentTimeMillis() - DragReport.dragStartMs;
				SeekCostReport.report(seekCostArgs, context);
				DragReport.dragStartMs = -1;
				break;
			case 4:
				VideoTimeReport.report(videoTime, context);
				break;
			case 5:
				LoadCostReport.LoadCostArgs loadCostArgs = new LoadCostReport.LoadCostArgs();
				loadCostArgs.videoTime = videoTime;
				loadCostArgs.cost = System.currentTimeMillis() - VideoTimeReport.reportTimeMs;
				LoadCostReport.report(loadCostArgs, context);
				VideoTimeReport.reportTimeMs = -1;
				break;
			case 6:
				// The periodic reporter is stopped before the final progress report, so no further
				// interval report follows it.
				if (progressReporter != null) {
					progressReporter.stopReporting();
				}
				ProgressReport.report(videoTime, context);
				break;
			case 7:
				PlayErrorReport.ErrorArgs errorArgs = new PlayErrorReport.ErrorArgs();
				errorArgs.videoTime = videoTime;
				errorArgs.errorCode = "7";
				errorArgs.errorMsg = "BUFFERING_START";
				PlayErrorReport.report(errorArgs, context);
				break;
			case 8:
				CostReport.CostArgs costArgs = new CostReport.CostArgs();
				costArgs.videoTime = videoTime;
				// Cost is measured from PlayErrorReport's static timestamp, which is reset to -1
				// once used.
				costArgs.cost = System.currentTimeMillis() - PlayErrorReport.reportTimeMs;
				CostReport.report(costArgs, context);
				PlayErrorReport.reportTimeMs = -1;
				break;
		}
	}


	/**
	 * The error code is recorded first, then the error event report is sent, and only then is the
	 * listener told. The listener receives the mapped code, the raw sub-status and the
	 * description.
	 */
	private void notifyError(int aliErrorCode, int arg0, String description) {
		setErrorCode(aliErrorCode);
		int videoTime = getCurrentPosition();
		ErrorEventReport.ErrorEventArgs eventArgs = new ErrorEventReport.ErrorEventArgs();
		eventArgs.videoTime = videoTime;
		eventArgs.errorCode = getErrorCode();
		eventArgs.errorMsg = description;
		ErrorEventReport.report(eventArgs, context);

		if (errorListener != null) {
			errorListener.onError(aliErrorCode, arg0, description);
		}
	}

	private void setErrorCode(int code) {
		this.lastErrorCode = code;
	}

	private int getErrorCode() {
		return this.lastErrorCode;
	}

	/**
	 * Only the volume controller, the worker thread and the reporter are made here. The player
	 * itself is created by the first prepare on the worker.
	 */
	public VodPlayerCore(Context context) {
		this.context = context;

		initVolumeController(context);
		initMediaThread();
		initProgressReporter();
	}

	/**
	 * 播放进度汇报的处理
	 */
	private void initProgressReporter() {
		// The anonymous reporter reads position and properties through this core, so it sees 0
		// whenever no player exists.
		progressReporter = new ProgressReporter(this.context) {
			@Override
			public int getCurrentPosition() {
				if (player != null) {
					return player.getCurrentPosition();
				}
				return 0;
			}

			@Override
			public long getLongProperty(int id, long defVal) {
				return VodPlayerCore.this.getLongProperty(id, defVal);
			}
		};
	}

	/**
	 * Runs on the worker from preparePlayer. It picks up the surface, the static native-log flag
	 * and any cache settings stored before the player existed.
	 */
	private void initPlayer() {
		VcPlayerLog.d(LOG_TAG, "initTBMPlayer surface = " + surface);
		playingHandler = new IPlayingHandler() {
			@Override
			public int onStatus(int what, int arg0, int arg1, String customData) {
				// destroyPlayer clears mainHandler, so callbacks arriving after teardown are
				// dropped here.
				if (mainHandler == null) {
					return 0;
				}
				// Status is posted to the main looper, so every listener call and report made in
				// handleMessage happens on the main thread.
				Message msg = mainHandler.obtainMessage(what, arg0, arg1, customData);
				mainHandler.sendMessage(msg);
				return 0;
			}
		};

		player = new TBMPlayer(surface, playingHandler);
		if (nativeLogEnabled) {
			player.enableNativeLog();
		} else {
			player.disableNativeLog();
		}

		if (cacheEnabled) {
			player.setPlayingCache(true, cacheDir, cacheMaxDuration, cacheMaxSize);
		}

	}

	private void initVolumeController(Context context) {
		volumeController = new VolumeController(context);
	}

	private void initMediaThread() {
		mediaThread = new HandlerThread("media_thread");
		// Replaces the name given to the constructor before the thread starts.
		mediaThread.setName("media_control_1");
		mediaThread.start();

		// Commands run one at a time on the worker in the order they were posted, so each waits
		// for the previous player call to return.
		mediaHandler = new Handler(mediaThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1: // prepare
						preparePlayer();
						break;
					case 2:// 播放
						startPlayback();
						break;
					case 3:// 停止
						stopPlayer();
						break;
					case 4:// 暂停
						pausePlayer();
						break;
					case 5:// 销毁
						destroyPlayer();
						// The worker clears its own reference and quits its looper so the thread
						// ends, which lets the join in destroy return.
						mediaThread = null;
						Looper.myLooper().quit();
						break;
					case 6:// seek
						seekPlayer(msg.arg1);
						break;
					case 9:
						resumePlayback();
						break;
					default:
						break;
				}
			}
		};
	}

	/**
	 * 启动缓冲进度的轮询
	 */
	private void startBufferUpdates() {
		// Removing any pending poll first keeps at most one message 100 queued, even when play is
		// called repeatedly.
		stopBufferUpdates();

		if (mainHandler != null) {
			mainHandler.sendEmptyMessageDelayed(100, 1000);
		}
	}

	private void stopBufferUpdates() {
		if (mainHandler != null) {
			mainHandler.removeMessages(100);
		}
	}

	/**
	 * Listeners are cleared first, even when no player was ever created, so no callback reaches
	 * the caller during teardown. Synchronized with the main handler's messages.
	 */
	private synchronized void destroyPlayer() {
		// 停止监听
		videoSizeListener = null;
		bufferingListener = null;
		seekCompleteListener = null;
		completionListener = null;
		preparedListener = null;
		errorListener = null;
		infoListener = null;
		stoppedListener = null;

		if (player == null) {
			// play() before any prepare has started the buffer poll and the reporter.
			stopBufferUpdates();
			progressReporter.stopReporting();
			return;
		}
		VcPlayerLog.w(LOG_TAG, "innerDestroy start");

		// The surface is detached, playback stopped and native resources released, in that order,
		// before the fields are cleared.
		player.releaseVideoSurface();
		stopPlayer();
		player.release();
		// You CAN'T use @player any longer !
		stopBufferUpdates();
		if (progressReporter != null) {
			progressReporter.stopReporting();
		}
		progressReporter = null;
		volumeController = null;
		// With mainHandler null, late status callbacks are dropped, and startBufferUpdates and
		// stopBufferUpdates do nothing.
		mainHandler = null;
		playingHandler = null;
		mediaHandler = null;
		player = null;
		VcPlayerLog.w(LOG_TAG, "innerDestroy end");
	}

	/**
	 * Polling and reporting stop and Logger's play URL is cleared even when no player exists.
	 */
	private void stopPlayer() {
		stopBufferUpdates();
		progressReporter.stopReporting();
		Logger.setPlayUrl(null);

		if (player == null) {
			return;
		}

		VcPlayerLog.d(LOG_TAG, "innerStop");
		int ret = player.stop();

		VcPlayerLog.d(LOG_TAG, "innerStop ret = " + ret);
	}

	private void pausePlayer() {
		stopBufferUpdates();
		progressReporter.stopReporting();

		if (player == null) {
			return;
		}

		VcPlayerLog.d(LOG_TAG, "innerPause");
		player.pause(30000);
	}

	/**
	 * The buffer poll and reporter start even before a player exists. A paused player is resumed;
	 * otherwise it is started from its prepared state.
	 */
	private void startPlayback() {
		Logger.setPlayUrl(playUrl);
		startBufferUpdates();
		progressReporter.startReporting();

		if (player == null) {
			return;
		}

		VcPlayerLog.d(LOG_TAG, "innerPlay");
		if (player.paused()) {
			player.resume();
		} else {
			player.start();
		}
	}

	/**
	 * Unlike startPlayback, this always calls resume and never start.
	 */
	private void resumePlayback() {
		Logger.setPlayUrl(playUrl);
		startBufferUpdates();
		progressReporter.startReporting();

		if (player == null) {
			return;
		}

		VcPlayerLog.d(LOG_TAG, "innerResume");
		player.resume();
	}

	/**
	 * Creates the player lazily on the first prepare and reuses it for later prepares. It reads
	 * the playUrl, decryptKey and circleCount set by setPlayInfo.
	 */
	private void preparePlayer() {
		Logger.onPrepare();
		if (player == null) {
			initPlayer();
		}

		// Logs only whether a key exists, never the key itself.
		VcPlayerLog.d(LOG_TAG, "innerPrepare，" + " hasKey = " + (decryptKey != null));

		int prepareResult = player.prepare(playUrl, startPosition, prepareMode, decryptKey, circleCount);

		VcPlayerLog.d(LOG_TAG, " prepareResult  = " + prepareResult);

		// Resetting to 0 means a later re-prepare starts from the beginning unless
		// setStartPosition is called again.
		startPosition = 0;
	}

	/**
	 * Runs on the caller's thread. The surface is always stored so a later initPlayer uses it, and
	 * it is passed on at once if a player exists.
	 */
	public void setVideoSurface(Surface surface) {
		this.surface = surface;

		if (player == null) {
			return;
		}

		VcPlayerLog.d(LOG_TAG, "setVideoSurface surface = " + surface);
		player.setVideoSurface(surface);
	}

	/**
	 * For encrypted content, the key and circle count are derived from the client random value and
	 * the play info fields. Otherwise both return to their defaults.
	 */
	public void setPlayInfo(PlayInfo playInfo, String clientRand) {
		this.playUrl = playInfo.getUrl();
		if (playInfo.isEncrypted()) {
			String rand = playInfo.getRand();
			String plaintext = playInfo.getPlaintext();
			String complexity = playInfo.getComplexity();
			decryptKey = TBMPlayer.getKey(clientRand, rand, plaintext);
			circleCount = TBMPlayer.getCircleCount(clientRand, rand, complexity);
		} else {
			decryptKey = null;
			circleCount = 10;
		}
	}

	/**
	 * prepare and the commands after it return at once. Each becomes a no-op once destroyPlayer
	 * has cleared mediaHandler.
	 */
	public void prepare() {
		if (mediaHandler != null) {
			Message msg = mediaHandler.obtainMessage(1);
			mediaHandler.sendMessage(msg);
		}
	}

	public void play() {
		if (mediaHandler != null) {
			Message msg = mediaHandler.obtainMessage(2);
			mediaHandler.sendMessage(msg);
		}
	}

	public void resume() {
		if (mediaHandler != null) {
			Message msg = mediaHandler.obtainMessage(9);
			mediaHandler.sendMessage(msg);
		}
	}

	public void pause() {
		if (mediaHandler != null) {
			Message msg = mediaHandler.obtainMessage(4);
			mediaHandler.sendMessage(msg);
		}
	}

	public void stop() {
		if (mediaHandler != null) {
			Message msg = mediaHandler.obtainMessage(3);
			mediaHandler.sendMessage(msg);
		}
	}

	/**
	 * 把销毁请求交给工作线程处理，并最多等待1秒让该线程结束。
	 */
	public void destroy() {
		if (mediaHandler != null) {
			Message msg = mediaHandler.obtainMessage(5);
			mediaHandler.sendMessage(msg);
			// From inside a status callback the worker can only tear down once the callback has
			// returned, so it is not waited for there.
			if (mediaThread != null && !Thread.holdsLock(this)) {
				try {
					mediaThread.join(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Takes effect only at the next prepare.
	 */
	public void setStartPosition(int ms) {
		startPosition = ms;
	}

	/**
	 * The target position travels in arg1 to seekPlayer on the worker.
	 */
	public void seekTo(int ms) {
		if (mediaHandler != null) {
			Message msg = mediaHandler.obtainMessage(6);
			msg.arg1 = ms;
			mediaHandler.sendMessage(msg);
		}
	}

	/**
	 * Public, but normally reached through seekTo on the worker. Without a player it does nothing.
	 */
	public void seekPlayer(int ms) {

		if (player == null) {
			return;
		}

		VcPlayerLog.d(LOG_TAG, "innerSeekTo " + ms);

		player.seek_to(ms);
	}

	public void setVolume(float percent) {
		volumeController.setVolume(percent);
	}

	public float getVolume() {
		return volumeController.getVolume();
	}

	/**
	 * This getter and the ones below read the player on the caller's thread. They return 0 before
	 * the first prepare and after destroy.
	 */
	public int getVideoWidth() {
		if (player == null) {
			return 0;
		}
		return player.getVideoWidth();
	}

	public int getVideoHeight() {
		if (player == null) {
			return 0;
		}
		return player.getVideoHeight();
	}

	public int getCurrentPosition() {
		if (player == null) {
			return 0;
		}
		return player.getCurrentPosition();
	}

	public int getDuration() {
		if (player == null) {
			return 0;
		}
		return player.getTotalDuration();
	}

	public int getBufferPosition() {
		if (player == null) {
			return 0;
		}
		return player.getBufferPosition();
	}

	/**
	 * This setting and the next two are dropped silently when no player exists; unlike the cache
	 * settings, they are not stored for later.
	 */
	public void setMaxBufferDuration(int ms) {
		if (player == null) {
			return;
		}
		player.setMaxBufferDuration(ms);
	}

	public void setScalingMode(int mode) {
		if (player == null) {
			return;
		}
		player.setVideoScalingMode(mode);
	}

	public void setTimeout(int mstimeout) {
		if (player == null) {
			return;
		}
		player.setTimeout(mstimeout);
	}

	public void setOnInfoListener(IAliyunVodPlayer.OnInfoListener listener) {
		infoListener = listener;
	}

	public void setOnErrorListener(IAliyunVodPlayer.OnErrorListener listener) {
		errorListener = listener;
	}

	public void setOnPreparedListener(IAliyunVodPlayer.OnPreparedListener listener) {
		preparedListener = listener;
	}

	public void setOnCompletionListener(IAliyunVodPlayer.OnCompletionListener listener) {
		completionListener = listener;
	}

	public void setOnStoppedListener(IAliyunVodPlayer.OnStoppedListener listener) {
		stoppedListener = listener;
	}

	public void setOnSeekCompleteListener(IAliyunVodPlayer.OnSeekCompleteListener listener) {
		seekCompleteListener = listener;
	}

	public void setOnBufferingUpdateListener(IAliyunVodPlayer.OnBufferingUpdateListener listener) {
		bufferingListener = listener;
	}

	public void setOnVideoSizeChangedListener(IAliyunVodPlayer.OnVideoSizeChangedListener listener) {
		videoSizeListener = listener;
	}

	public void notifySurfaceChanged() {
		if (player == null) {
			return;
		}
		player.setSurfaceChanged();
	}

	/**
	 * Values are stored only while no player exists, for initPlayer to apply. Once a player
	 * exists, they go straight to it and are not kept.
	 */
	public void setPlayingCache(boolean enable, String saveDir, int maxDuration, long maxSize) {
		if (player == null) {
			cacheEnabled = enable;
			cacheDir = saveDir;
			cacheMaxDuration = maxDuration;
			cacheMaxSize = maxSize;
			return;
		}
		player.setPlayingCache(enable, saveDir, maxDuration, maxSize);
	}

	/**
	 * Static, so it is shared by every instance. Each initPlayer reads it, while the two methods
	 * below also switch TBMPlayer's static logging at once.
	 */
	private static boolean nativeLogEnabled = false;

	public static void enableNativeLog() {
		nativeLogEnabled = true;
		TBMPlayer.enableNativeLog();
	}

	public static void disableNativeLog() {
		nativeLogEnabled = false;
		TBMPlayer.disableNativeLog();
	}

}
