/*
 * Exposes MP3 recording to a JavaScript bridge: the jsmethod_ calls start, pause, resume and stop
 * the shared LameMp3Manager instance. addEventListener registers this module as that manager's
 * listener, so error, finish and level callbacks are forwarded to the stored event context.
 * Starting may route input through Bluetooth SCO, which stopRecord and onClean release. A separate
 * VoiceLineView overlay is placed in the current window by openVoiceLine and fed levels either by
 * onRecorderDecibels or by setDecibels, with maxDecibel capping both.
 */
package com.dorrobex.audio.zhaofei;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.clam314.lame.LameMp3Manager;
import com.clam314.lame.MediaRecorderListener;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioRecordPlusModule extends UZModule implements MediaRecorderListener{

    /**
     * Kept open, because success is called with false, so it can receive many events; it stays
     * null until addEventListener runs, and events raised before then are dropped.
     */
    private UZModuleContext eventListener;
    private View rootView;
    /**
     * Holds 60 until startRecord overwrites it; openVoiceLine reads it as the view's scale, so
     * opening the overlay after a start picks up the new cap.
     */
    private Double maxDecibel = 60.0;
    /**
     * Neither closeVoiceLine nor onClean clears this, so it keeps pointing at the last inflated
     * view.
     */
    private VoiceLineView lineView;
    /**
     * Remembered from the last startRecord so that stopRecord knows whether to stop SCO.
     */
    private boolean isBle = false;
    /**
     * Fetched lazily and only when isBle is requested; otherwise it stays null.
     */
    private AudioManager mAudioManager = null;

    public AudioRecordPlusModule(UZWebView webView) {
        super(webView);
    }

    @Override
    protected void onClean() {
        // Any running recording is cancelled first, then the overlay is removed, then SCO is
        // stopped, so no level callback targets a torn-down SCO route.
        super.onClean();
        if (LameMp3Manager.instance.isRecording()){
            LameMp3Manager.instance.cancelRecorder();
        }
        if (rootView != null){
            removeViewFromCurWindow(rootView);
            rootView = null;
        }
        if (mAudioManager != null){
            mAudioManager.stopBluetoothSco();
            mAudioManager = null;
        }
    }

    /**
     * 添加回调接口
     * @param moduleContext
     */
    public void jsmethod_addEventListener(final UZModuleContext moduleContext) {
        // Each call replaces the previous context, so only the latest caller receives events.
        eventListener = moduleContext;
        LameMp3Manager.instance.setMediaRecorderListener(this);
    }

    /**
     * 开始录音
     * jsApi：[param: channel, stereo or single -> int, sampleRates, [8000/11025/16000/22050/44100], -> int,maxDecibel, apicloud->[0-100]-> double,超出:(maxDecibel*2/3);isBle.Bluetooth microphone->boolean]：
     * @param moduleContext
     */
    public void jsmethod_startRecord(final UZModuleContext moduleContext) {
        // A second start while recording is rejected with msg "Recording"; the running session is
        // left untouched.
        if (LameMp3Manager.instance.isRecording()){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"msg","Recording");
            moduleContext.error(ret,err,true);
        }else {
            //启动录音:apicloud->jsmethod_startRecord(param,Function(ret,err)), param->stereo or single;
            int channel = moduleContext.optInt("channel",2);//1:single:mono;2:stereo
            int sampleRates = moduleContext.optInt("sampleRates",44100);//default 44100
            // Overwritten on every start, even without the parameter, which resets the cap to 60.
            maxDecibel = moduleContext.optDouble("maxDecibel",60);
            // isBle：声音从蓝牙麦克风输入
            isBle = moduleContext.optBoolean("isBle",false);
            // SCO starts only if the device reports support; otherwise recording silently uses the
            // default input.
            if (isBle){
                if (mAudioManager == null){
                    mAudioManager = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
                }
                //判断手机是否支持
                if (mAudioManager.isBluetoothScoAvailableOffCall()) {
                    mAudioManager.startBluetoothSco();
                }
            }

            Calendar calendar = Calendar.getInstance();
            // Calendar months are 0-based, hence +1; fields are not zero-padded, so 9:05:07 yields
            // "9_5_7", and two starts in the same second produce the same file name.
            String currentTimeString = "" + calendar.get(Calendar.YEAR) + "_" + (calendar.get(Calendar.MONTH)+1) + "_" + calendar.get(Calendar.DAY_OF_MONTH)+ "_"
                    + calendar.get(Calendar.HOUR_OF_DAY) + "_" + calendar.get(Calendar.MINUTE)  + "_" + calendar.get(Calendar.SECOND);

            String mp3Path = makeRealPath("fs://");
            // setConfig must run before startRecorder so the encoder uses this call's rate and
            // channel count.
            LameMp3Manager.instance.setConfig(sampleRates,channel);
            LameMp3Manager.instance.startRecorder(mp3Path+File.separator+currentTimeString+".mp3");
            JSONObject ret = new JSONObject();
            setJSONObject(ret,"status",true);
            // Success means only that recording began; the file path and duration arrive later
            // through the endRecord event.
            moduleContext.success(ret,true);
        }
    }

    /**
     *回调接口
     */
    @Override
    public void onRecorderError() {
        if (eventListener != null) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret,"status",true);
            // The JS side tells events apart by "evenType"; status is true even for this error
            // event.
            setJSONObject(ret,"evenType","errorRecord");
            eventListener.success(ret, false);
        }
    }

    @Override
    public void onRecorderFinish(int status, String path) {
        JSONObject data = new JSONObject();
        setJSONObject(data,"path",path);
        // The duration is computed by opening the file even when no listener is set.
        setJSONObject(data,"duration",getDuration(path));
        if (eventListener != null) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret,"status",true);
            setJSONObject(ret,"evenType","endRecord");
            setJSONObject(ret,"data",data);
            eventListener.success(ret, false);
        }
    }

    @Override
    public void onRecorderDecibels(int volume) {
        // volume is divided by 100, so 4500 becomes 45.0; a value above the cap is replaced by
        // two-thirds of it, so with a cap of 60 a volume of 7000 (70.0) becomes 40.0, below the
        // cap.
        float tempDecibel = volume/100f;
        if (tempDecibel > maxDecibel.floatValue()){
            tempDecibel = maxDecibel.floatValue() * 2f / 3f;
        }

        if (lineView != null){
            // The view gets the truncated int, while JS gets a two-decimal string such as "40.00".
            lineView.setVolume((int) tempDecibel);
        }

        DecimalFormat df = new DecimalFormat("0.00");
        String decibel = df.format(tempDecibel);
        if (eventListener != null) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret,"status",true);
            setJSONObject(ret,"evenType","Decibels");
            setJSONObject(ret,"decibel",decibel);
            eventListener.success(ret, false);
        }
    }

    /**
     * 暂停录音
     * @param moduleContext
     */
    public void jsmethod_pauseRecord(final UZModuleContext moduleContext) {
        // A call made while already paused also gets msg "Unrecorded", the same as when nothing is
        // recording.
        if (LameMp3Manager.instance.isRecording() && ! LameMp3Manager.instance.isPauseing()){
            LameMp3Manager.instance.pauseRecord();
            JSONObject ret = new JSONObject();
            setJSONObject(ret,"status",true);
            moduleContext.success(ret,true);
        }else {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"msg","Unrecorded");
            moduleContext.error(ret,err,true);
        }
    }
    /**
     * 继续录音
     * @param moduleContext
     */
    public void jsmethod_resumeRecord(final UZModuleContext moduleContext) {
        // Resuming requires a paused recording; any other state returns msg "Recording".
        if (LameMp3Manager.instance.isRecording() && LameMp3Manager.instance.isPauseing()){
            LameMp3Manager.instance.resumeRecord();
            JSONObject ret = new JSONObject();
            setJSONObject(ret,"status",true);
            moduleContext.success(ret,true);
        }else {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"msg","Recording");
            moduleContext.error(ret,err,true);
        }
    }
    /**
     * 停止录音
     * @param moduleContext
     */
    public void jsmethod_stopRecord(final UZModuleContext moduleContext) {
        if (! LameMp3Manager.instance.isRecording()){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"msg","Unrecorded");
            moduleContext.error(ret,err,true);
        }else {
            LameMp3Manager.instance.stopRecorder();
            // mAudioManager is non-null whenever isBle is true, because startRecord fetched it, so
            // the short-circuit && keeps this call safe when Bluetooth was not requested.
            if (isBle && mAudioManager.isBluetoothScoAvailableOffCall()){
                mAudioManager.stopBluetoothSco();
            }
            JSONObject ret = new JSONObject();
            setJSONObject(ret,"status",true);
            moduleContext.success(ret,true);
        }
    }

    /**
     * 获取音频长度
     * @param path
     * @return 单位：毫秒
     */
    public double getDuration(String path){
        // The value comes from MediaPlayer.getDuration in milliseconds, so a 3.5 s clip returns
        // 3500.0.
        MediaPlayer player = new MediaPlayer();
        boolean prepared=false;
        try {
            player.setDataSource(path);
            player.prepare();
            prepared=true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        // If setDataSource or prepare failed, the player is left unprepared and has no real
        // length, so 0 is returned; the player is released either way.
        double duration=prepared?player.getDuration():0;
        player.release();
        return duration;
    }

    public void jsmethod_openVoiceLine(final UZModuleContext moduleContext) {
        // Reopening replaces any existing overlay rather than stacking a second one.
        if (rootView != null){
            removeViewFromCurWindow(rootView);
            rootView = null;
        }
        final Double volume = moduleContext.optDouble("volume",1);//数字类型，可选，默认：1，第一次打开声音的单位分贝(此值不准确不要设置),0-Double maxDecibel;
        final boolean isTransparent = moduleContext.optBoolean("isTransparent",false); //布尔类型，可选，默认：false，第一次打开初始化底部背景颜色,透明

        LayoutInflater inflater = LayoutInflater.from(context());
        rootView = inflater.inflate(R.layout.mo_voiceline_view, null);
        lineView = rootView.findViewById(R.id.voiceLineactivity);
        // An opaque overlay consumes every touch so the page beneath gets none; in the transparent
        // case no touch listener is set.
        if (!isTransparent) {
            lineView.setBackgroundColor(Color.WHITE);
            lineView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return true;
                }
            });
        }
        // The scale uses the current maxDecibel, which is 60 unless startRecord ran earlier.
        lineView.setInitVolume(maxDecibel.floatValue(), volume.floatValue());
        JSONObject rectObj = moduleContext.optJSONObject("rect");
        int mX = 0;
        int mY = 0;
        // Without rect, or without w/h keys, the size wraps content and x/y default to 0, placing
        // the overlay at the top-left corner.
        int mW = FrameLayout.LayoutParams.WRAP_CONTENT;
        int mH = FrameLayout.LayoutParams.WRAP_CONTENT;
        if (rectObj != null) {
            mX = rectObj.optInt("x", 0);
            mY = rectObj.optInt("y", 0);
            mW = rectObj.optInt("w", mW);
            mH = rectObj.optInt("h", mH);
        }
        String mFixedOn = moduleContext.optString("fixedOn");
        // fixed defaults to true; both fixedOn and fixed are passed to insertViewToCurWindow to
        // choose where the view attaches.
        boolean mFixed = moduleContext.optBoolean("fixed", true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mW, mH);
        params.leftMargin = mX;
        params.topMargin = mY;
        insertViewToCurWindow(rootView, params, mFixedOn, mFixed);
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"status",true);
        moduleContext.success(ret,true);
    }

    public void jsmethod_closeVoiceLine(final UZModuleContext moduleContext) {
        // Closing without an open overlay returns an error rather than doing nothing.
        if (rootView == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"msg","openVoiceLine is not open!");
            moduleContext.error(ret,err,true);
        }else {
            removeViewFromCurWindow(rootView);
            rootView = null;
            JSONObject ret = new JSONObject();
            setJSONObject(ret,"status",true);
            moduleContext.success(ret,true);
        }
    }

    public void jsmethod_setDecibels(final UZModuleContext moduleContext) {
        if (rootView == null){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"msg","openVoiceLine is not open!");
            moduleContext.error(ret,err,true);
        }else {
            Double decibel = moduleContext.optDouble("decibel",1);
            // Only integer parts are compared: with a cap of 60, 60.7 passes unclamped and is
            // truncated to 60, while 75 is clamped to 60, unlike the two-thirds rule in
            // onRecorderDecibels.
            if (decibel.intValue() > maxDecibel.intValue()){
                decibel = maxDecibel;
            }
            lineView.setVolume(decibel.intValue());
            JSONObject ret = new JSONObject();
            setJSONObject(ret,"status",true);
            moduleContext.success(ret,true);
        }
    }

    private void setJSONObject(JSONObject data,String key,Object value){
        // A JSONException is printed and swallowed, so a failed put leaves the key absent instead
        // of aborting the reply.
        try {
            data.put(key,value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
