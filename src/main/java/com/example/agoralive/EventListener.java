/*
 * Bridges Agora RTC engine events to script callbacks. The engine calls the overridden on*
 * handlers, and each one forwards to a helper only when a UZModuleContext has been registered for
 * that event through its setter. The helper packs the event arguments into a JSONObject and hands
 * it to the stored context through success, or through error for a join with a nonzero code. The
 * stored contexts are the only shared state. A null context means the event is dropped without
 * notice, so a setter must run before the engine raises the event for it to reach the script. Some
 * helpers serve several events: the five data-less status events share one, and the two
 * first-remote-frame events share another.
 */
package com.example.agoralive;

import android.util.Log;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import io.agora.rtc.IRtcEngineEventHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListener extends IRtcEngineEventHandler{
    /**
     * Each context is assigned only by its matching setter below and stays null until then. Every
     * on* handler tests its own field first, so an unset field turns that engine event into a
     * no-op. Assigning a new context sends later events to it.
     */
    private UZModuleContext mJoinCallBack;
    private UZModuleContext mLeaveCallBack;
    private UZModuleContext mWarningCallBack;
    private UZModuleContext mErrCallBack;
    private UZModuleContext mAudioQualityCallBack;
    private UZModuleContext mAudioVolumeCallBack;
    private UZModuleContext mUserJoinedCallBack;
    private UZModuleContext mUserReJoinedCallBack;
    private UZModuleContext mUserOfflineCallBack;
    private UZModuleContext mUserMuteAudioCallBack;
    private UZModuleContext mRtcStatsCallBack;
    private UZModuleContext mLastmileQualityCallBack;
    private UZModuleContext mConnectionInterruptedCallBack;
    private UZModuleContext mConnectionLostCallBack;
    private UZModuleContext mFirstLocalVideoFrameCallBack;
    private UZModuleContext mFirstRemoteVideoFrameCallBack;
    private UZModuleContext mFirstRemoteVideoDecodedCallBack;
    private UZModuleContext mUserMuteVideoCallBack;
    private UZModuleContext mUserEnableVideoCallBack;
    private UZModuleContext mLocalVideoStatCallBack;
    private UZModuleContext mRemoteVideoStatCallBack;
    private UZModuleContext mNetworkQualityCallBack;
    /**
     * The first stream field receives payload messages. The second receives the error, missed and
     * cached counts the engine reports for a stream.
     */
    private UZModuleContext mStreamMessageCallBack;
    private UZModuleContext mStreamMessageErrorCallBack;
    private UZModuleContext mCameraReadyCallBack;
    private UZModuleContext mVideoStoppedCallBack;
    private UZModuleContext mAudioMixingFinishedCallBack;

    @Override
    public void onWarning(int warn) {
        // Each handler repeats this null test because the helper it calls dereferences the field
        // directly, with no check of its own.
        if(mWarningCallBack != null) {
            warningCallBack(warn);
        }
    }

    @Override
    public void onError(int err) {
        // Logs every error code at info level under the xDebug tag, whether or not a script
        // callback is registered.
        Log.i("xDebug", "error: " + err);
        if(mErrCallBack != null) {
            errCallBack(err);
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        if(mJoinCallBack != null) {
            // Success is reported here, so code is always 0 and joinCallBack takes its success
            // branch. The error branch is reachable only by calling joinCallBack directly with a
            // nonzero code.
            joinCallBack(0, channel, uid, elapsed);
        }
    }

    @Override
    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
        if(mUserReJoinedCallBack != null) {
            // Rejoins go to their own context, not mJoinCallBack, so a script that registers only
            // the join callback never sees a rejoin.
            useReJoinedCallBack(channel, uid, elapsed);
        }
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
        if(mLeaveCallBack != null) {
            // Passes status true, so leaveCallBack copies the leave statistics. A false status
            // would send the status key alone.
            leaveCallBack(stats, true);
        }
    }

    @Override
    public void onAudioQuality(int uid, int quality, short delay, short lost) {
        if(mAudioQualityCallBack != null) {
            audioQualityCallBack(uid, quality, delay, lost);
        }
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        if(mUserJoinedCallBack != null) {
            userJoinedCallBack(uid, elapsed);
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        if(mUserOfflineCallBack != null) {
            userOfflineCallBack(uid, reason);
        }
    }

    @Override
    public void onUserMuteAudio(int uid, boolean muted) {
        if(mUserMuteAudioCallBack != null) {
            userMuteAudioCallBack(uid, muted);
        }
    }

    @Override
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
        if(mAudioVolumeCallBack != null) {
            // The helper accepts a null speakers array, so this path needs no extra check beyond
            // the registered context.
            audioVolumeCallBack(speakers, totalVolume);
        }
    }

    @Override
    public void onRtcStats(RtcStats stats) {
        if(mRtcStatsCallBack != null) {
            rtcStatsCallBack(stats);
        }
    }

    @Override
    public void onLastmileQuality(int quality) {
        if(mLastmileQualityCallBack != null) {
            lastmileQualityCallBack(quality);
        }
    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        if(mNetworkQualityCallBack != null) {
            networkQualityCallBack(uid, txQuality, rxQuality);
        }
    }

    @Override
    public void onConnectionInterrupted() {
        if(mConnectionInterruptedCallBack != null) {
            // Connection interrupted and connection lost carry no event data. Both report only
            // status true through the shared helper, each to its own context.
            statusCallBack(mConnectionInterruptedCallBack, true);
        }
    }

    @Override
    public void onConnectionLost() {
        if(mConnectionLostCallBack != null) {
            statusCallBack(mConnectionLostCallBack, true);
        }
    }

    @Override
    public void onAudioMixingFinished() {
        if(mAudioMixingFinishedCallBack != null) {
            statusCallBack(mAudioMixingFinishedCallBack, true);
        }
    }

    @Override
    public void onCameraReady() {
        if(mCameraReadyCallBack != null) {
            statusCallBack(mCameraReadyCallBack, true);
        }
    }

    @Override
    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
        if(mFirstLocalVideoFrameCallBack != null) {
            firstLocalVideoFrameCallBack(width, height, elapsed);
        }
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        if(mFirstRemoteVideoDecodedCallBack != null) {
            // The decoded and first-frame events build identical payloads. Only the target context
            // tells them apart, so a script must register separate contexts to distinguish them.
            firstRemoteVideoCallBack(mFirstRemoteVideoDecodedCallBack, uid, width, height, elapsed);
        }
    }

    @Override
    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
        if(mFirstRemoteVideoFrameCallBack != null) {
            firstRemoteVideoCallBack(mFirstRemoteVideoFrameCallBack, uid, width, height, elapsed);
        }
    }

    @Override
    public void onLocalVideoStats(LocalVideoStats stats) {
        if(mLocalVideoStatCallBack != null) {
            localVideoStatCallBack(stats);
        }
    }

    @Override
    public void onRemoteVideoStats(RemoteVideoStats stats) {
        if(mRemoteVideoStatCallBack != null) {
            remoteVideoStatCallBack(stats);
        }
    }

    @Override
    public void onStreamMessage(int uid, int streamId, byte[] data) {
        if(mStreamMessageCallBack != null) {
            streamMessageCallBack(uid, streamId, data);
        }
    }

    @Override
    public void onStreamMessageError(int uid, int streamId, int error, int missed, int cached) {
        if(mStreamMessageErrorCallBack != null) {
            streamMessageErrorCallBack(uid, streamId, error, missed, cached);
        }
    }

    @Override
    public void onUserEnableVideo(int uid, boolean enabled) {
        if(mUserEnableVideoCallBack != null) {
            userEnableVideoCallBack(uid, enabled);
        }
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        if(mUserMuteVideoCallBack != null) {
            userMuteVideoCallBack(uid, muted);
        }
    }

    @Override
    public void onVideoStopped() {
        if(mVideoStoppedCallBack != null) {
            statusCallBack(mVideoStoppedCallBack, true);
        }
    }

    /**
     * Requires mStreamMessageCallBack to be non-null, because it is dereferenced without a check;
     * onStreamMessage supplies that guard.
     */
    public void streamMessageCallBack(int uid, int streamId, byte[] data) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("uid", uid);
            ret.put("streamId", streamId);
            // The raw bytes are decoded with the platform default charset, UTF-8 on Android, so
            // non-text payloads may not survive the conversion. A null array throws
            // NullPointerException, which the JSONException handler below does not catch.
            ret.put("data", new String(data));
            // The second argument to success is passed to the context unchanged. It is true for
            // stream, stats, video, join, leave and status events, and false for warnings, errors,
            // audio quality, volume and remote user events.
            mStreamMessageCallBack.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void streamMessageErrorCallBack(int uid, int streamId, int error, int missed, int cached) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("uid", uid);
            ret.put("streamId", streamId);
            ret.put("error", error);
            ret.put("missed", missed);
            ret.put("cached", cached);
            mStreamMessageErrorCallBack.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the sent bitrate and sent frame rate are forwarded; any other LocalVideoStats fields
     * are dropped.
     */
    public void localVideoStatCallBack(LocalVideoStats stats) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("sentBitrate", stats.sentBitrate);
            ret.put("sentFrameRate", stats.sentFrameRate);
            mLocalVideoStatCallBack.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void remoteVideoStatCallBack(RemoteVideoStats stats) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("uid", stats.uid);
            ret.put("width", stats.width);
            ret.put("height", stats.height);
            ret.put("receivedBitrate", stats.receivedBitrate);
            // The script key receivedFrameRate carries decoderOutputFrameRate, not a field of the
            // same name, so scripts see the decoder output rate under this name.
            ret.put("receivedFrameRate", stats.decoderOutputFrameRate);
            ret.put("delay", stats.delay);
            mRemoteVideoStatCallBack.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void firstLocalVideoFrameCallBack(int width, int height, int elapsed) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("width", width);
            ret.put("height", height);
            ret.put("elapsed", elapsed);
            mFirstLocalVideoFrameCallBack.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the target context as a parameter so the decoded and first-frame events can share one
     * payload builder. moduleContext must be non-null; both callers check it first.
     */
    public void firstRemoteVideoCallBack(UZModuleContext moduleContext, int uid, int width, int height, int elapsed) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("uid", uid);
            ret.put("width", width);
            ret.put("height", height);
            ret.put("elapsed", elapsed);
            moduleContext.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void warningCallBack(int warn) {
        JSONObject ret = new JSONObject();
        try {
            // Warnings use the same errCode key as errCallBack, so a script can tell a warning
            // from an error only by which context receives it.
            ret.put("errCode", warn);
            mWarningCallBack.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void errCallBack(int err) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("errCode", err);
            mErrCallBack.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void joinCallBack(int code, String channel, int uid, int elapsed) {
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            // status is code >= 0, while the success branch needs code exactly 0. Example: code -3
            // gives ret {status:false} and err {code:-3}, both passed to error. Code 0 gives
            // {status:true, channel, uid, elapsed} passed to success.
            ret.put("status", code >= 0);
            if (code == 0) {
                ret.put("channel", channel);
                ret.put("uid", uid);
                ret.put("elapsed", elapsed);
                mJoinCallBack.success(ret, true);
            } else {
                err.put("code", code);
                // error receives ret, which holds only status on this path, together with the
                // separate err object that carries the code.
                mJoinCallBack.error(ret, err, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void useReJoinedCallBack(String channel, int uid, int elapsed) {
        JSONObject ret = new JSONObject();
        try {
            // status is always true here, so the rejoin payload has the same shape as a successful
            // join.
            ret.put("status", true);
            ret.put("channel", channel);
            ret.put("uid", uid);
            ret.put("elapsed", elapsed);
            mUserReJoinedCallBack.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void leaveCallBack(RtcStats stats, boolean status) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
            // Statistics are read from stats only when status is true, so a caller passing false
            // may pass a null stats object without failing.
            if (status) {
                ret.put("totalDuration", stats.totalDuration);
                ret.put("txBytes", stats.txBytes);
                ret.put("rxBytes", stats.rxBytes);
                ret.put("txKBitRate", stats.txKBitRate);
                ret.put("rxKBitRate", stats.rxKBitRate);
                ret.put("cpuTotalUsage", stats.cpuTotalUsage);
                // The key is spelled cpuAPPUsage, as in rtcStatsCallBack, and scripts must use
                // this exact spelling. Unlike the periodic stats, no users count is included here.
                ret.put("cpuAPPUsage", stats.cpuAppUsage);
            }
            mLeaveCallBack.success(ret, true);
        } catch (JSONException e) {
            // A JSONException, for example from a non-finite double value, is only printed, and
            // the script callback is then not called for this event.
            e.printStackTrace();
        }
    }

    /**
     * delay and lost arrive as short and are stored as JSON integers with no unit conversion.
     */
    public void audioQualityCallBack(int uid, int quality, short delay, short lost) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("uid", uid);
            ret.put("quality", quality);
            ret.put("delay", delay);
            ret.put("lost", lost);
            mAudioQualityCallBack.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void userJoinedCallBack(int uid, int elapsed) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("uid", uid);
            ret.put("elapsed", elapsed);
            mUserJoinedCallBack.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * reason is forwarded as the engine's raw integer; no mapping to text happens here.
     */
    public void userOfflineCallBack(int uid, int reason) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("uid", uid);
            ret.put("reason", reason);
            mUserOfflineCallBack.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void userMuteAudioCallBack(int uid, boolean muted) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("uid", uid);
            ret.put("muted", muted);
            mUserMuteAudioCallBack.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void userMuteVideoCallBack(int uid, boolean muted) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("uid", uid);
            ret.put("muted", muted);
            mUserMuteVideoCallBack.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void userEnableVideoCallBack(int uid, boolean enabled) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("uid", uid);
            ret.put("enabled", enabled);
            mUserEnableVideoCallBack.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null speakers array yields an empty speakers list rather than skipping the callback.
     * Example: one entry with uid 7 and volume 120, plus totalVolume 150, produces
     * {totalVolume:150, speakers:[{uid:7, volume:120}]}.
     */
    public void audioVolumeCallBack(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume) {
        JSONObject ret = new JSONObject();
        JSONArray speakersJson = new JSONArray();
        try {
            if (speakers != null) {
                // Entries keep the engine's array order. Each one becomes its own object, so n
                // speakers give a list of n elements.
                for (IRtcEngineEventHandler.AudioVolumeInfo avi : speakers) {
                    JSONObject speaker = new JSONObject();
                    speaker.put("uid", avi.uid);
                    speaker.put("volume", avi.volume);
                    speakersJson.put(speaker);
                }
            }
            ret.put("totalVolume", totalVolume);
            ret.put("speakers", speakersJson);
            mAudioVolumeCallBack.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void rtcStatsCallBack(RtcStats stats) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("totalDuration", stats.totalDuration);
            ret.put("txBytes", stats.txBytes);
            ret.put("rxBytes", stats.rxBytes);
            ret.put("txKBitRate", stats.txKBitRate);
            ret.put("rxKBitRate", stats.rxKBitRate);
            ret.put("cpuTotalUsage", stats.cpuTotalUsage);
            ret.put("cpuAPPUsage", stats.cpuAppUsage);
            // users appears only in these periodic stats; leaveCallBack omits it from the leave
            // payload.
            ret.put("users", stats.users);
            mRtcStatsCallBack.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void lastmileQualityCallBack(int quality) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("quality", quality);
            mLastmileQualityCallBack.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Payload builder for events that carry no data. Every caller passes true, so scripts only
     * ever receive {status:true}. It is used by five events, each with its own context, and the
     * caller must ensure that context is non-null.
     */
    private void statusCallBack(UZModuleContext moduleContext, boolean status) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
            moduleContext.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * txQuality and rxQuality pass through unchanged as the engine's integer ratings, keyed by the
     * uid they describe.
     */
    public void networkQualityCallBack(int uid, int txQuality, int rxQuality) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("uid", uid);
            ret.put("txQuality", txQuality);
            ret.put("rxQuality", rxQuality);
            mNetworkQualityCallBack.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Setters only store the context. Passing null unregisters that event, and a later call
     * replaces the earlier context without notifying it.
     */
    public void setJoinCallBack(UZModuleContext joinCallBack) {
        this.mJoinCallBack = joinCallBack;
    }

    public void setLeaveCallBack(UZModuleContext leaveCallBack) {
        this.mLeaveCallBack = leaveCallBack;
    }

    public void setWarningCallBack(UZModuleContext warningCallBack) {
        this.mWarningCallBack = warningCallBack;
    }

    public void setErrCallBack(UZModuleContext errCallBack) {
        this.mErrCallBack = errCallBack;
    }

    public void setAudioQualityCallBack(UZModuleContext audioQualityCallBack) {
        this.mAudioQualityCallBack = audioQualityCallBack;
    }

    public void setAudioVolumeCallBack(UZModuleContext audioVolumeCallBack) {
        this.mAudioVolumeCallBack = audioVolumeCallBack;
    }

    public void setUserJoinedCallBack(UZModuleContext userJoinedCallBack) {
        this.mUserJoinedCallBack = userJoinedCallBack;
    }

    public void setUserReJoinedCallBack(UZModuleContext userReJoinedCallBack) {
        this.mUserReJoinedCallBack = userReJoinedCallBack;
    }

    public void setUserOfflineCallBack(UZModuleContext userOfflineCallBack) {
        this.mUserOfflineCallBack = userOfflineCallBack;
    }

    public void setUserMuteAudioCallBack(UZModuleContext userMuteAudioCallBack) {
        this.mUserMuteAudioCallBack = userMuteAudioCallBack;
    }

    public void setRtcStatsCallBack(UZModuleContext rtcStatsCallBack) {
        this.mRtcStatsCallBack = rtcStatsCallBack;
    }

    public void setLastmileQualityCallBack(UZModuleContext lastmileQualityCallBack) {
        this.mLastmileQualityCallBack = lastmileQualityCallBack;
    }

    public void setConnectionInterruptedCallBack(UZModuleContext connectionInterruptedCallBack) {
        this.mConnectionInterruptedCallBack = connectionInterruptedCallBack;
    }

    public void setConnectionLostCallBack(UZModuleContext connectionLostCallBack) {
        this.mConnectionLostCallBack = connectionLostCallBack;
    }

    public void setNetworkQualityCallBack(UZModuleContext networkQualityCallBack) {
        this.mNetworkQualityCallBack = networkQualityCallBack;
    }

    public void setFirstLocalVideoFrameCallBack(UZModuleContext firstLocalVideoFrameCallBack) {
        this.mFirstLocalVideoFrameCallBack = firstLocalVideoFrameCallBack;
    }

    public void setFirstRemoteVideoFrameCallBack(UZModuleContext firstRemoteVideoFrameCallBack) {
        this.mFirstRemoteVideoFrameCallBack = firstRemoteVideoFrameCallBack;
    }

    public void setFirstRemoteVideoDecodedCallBack(UZModuleContext firstRemoteVideoDecodedCallBack) {
        this.mFirstRemoteVideoDecodedCallBack = firstRemoteVideoDecodedCallBack;
    }

    public void setUserMuteVideoCallBack(UZModuleContext userMuteVideoCallBack) {
        this.mUserMuteVideoCallBack = userMuteVideoCallBack;
    }

    public void setUserEnableVideoCallBack(UZModuleContext userEnableVideoCallBack) {
        this.mUserEnableVideoCallBack = userEnableVideoCallBack;
    }

    public void setLocalVideoStatCallBack(UZModuleContext localVideoStatCallBack) {
        this.mLocalVideoStatCallBack = localVideoStatCallBack;
    }

    public void setRemoteVideoStatCallBack(UZModuleContext remoteVideoStatCallBack) {
        this.mRemoteVideoStatCallBack = remoteVideoStatCallBack;
    }

    public void setCameraReadyCallBack(UZModuleContext cameraReadyCallBack) {
        this.mCameraReadyCallBack = cameraReadyCallBack;
    }

    public void setVideoStoppedCallBack(UZModuleContext videoStoppedCallBack) {
        this.mVideoStoppedCallBack = videoStoppedCallBack;
    }

    public void setStreamMessageCallBack(UZModuleContext streamMessageCallBack) {
        this.mStreamMessageCallBack = streamMessageCallBack;
    }

    public void setStreamMessageErrorCallBack(UZModuleContext streamMessageErrorCallBack) {
        this.mStreamMessageErrorCallBack = streamMessageErrorCallBack;
    }

    /**
     * Like every other setter, this takes effect from the next engine event. Events raised before
     * registration are not queued or replayed.
     */
    public void setAudioMixingFinishedCallBack(UZModuleContext audioMixingFinishedCallBack) {
        this.mAudioMixingFinishedCallBack = audioMixingFinishedCallBack;
    }
}
