/*
 * Plays one item from a list of videos inside an IJK-based video view. The view is configured from
 * a module context, and a listener receives JSON events, each with a numeric code. setPlayData
 * applies decoder options and then hands off to fixzPlay when isLive is set, otherwise to
 * fixdPlay. Both build mBeans, wire the control view's callbacks and call playStart. playStart may
 * show the ad1 video first, then calls start, which attaches the control components, sets the url
 * and optionally begins playback. next, prev and playIndex move through mBeans. They rely on
 * mCurPos holding the index one past the item now playing.
 */
package com.dorrobex.module.tiny.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.Toast;

import com.dorrobex.module.tiny.bean.VideoInfoModel;
import com.dorrobex.module.tiny.cache.PreloadManager;
import com.dorrobex.module.tiny.util.ModuleUtil;
import com.dorrobex.module.tiny.view.component.AdImageView;
import com.dorrobex.module.tiny.view.component.AdVideoView;
import com.dorrobex.module.tiny.view.component.DlnaView;
import com.dorrobex.module.tiny.view.component.MDanmakuView;
import com.dorrobex.module.tiny.view.component.MainView;
import com.dorrobex.module.tiny.view.component.TitleView;
import com.dorrobex.module.tiny.view.component.VodControlView;
import com.ox.player.exo.player.VideoView;
import com.ox.player.ijk.IjkVideoView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every control component is rebuilt per item. Each switch calls release and
 * removeAllControlComponent before playStart, so components from the previous item do not stay
 * attached.
 */
public   class FixzPlayView extends IjkVideoView {
    private Context mContext;
    /**
     * The controller, the main control view and the danmaku view are created once with the view
     * and reused for every item. Only the title, ad and DLNA components are created again.
     */
    private StandardVideoController mController = new StandardVideoController(getContext());
    private MainView mControlView=new MainView(getContext());
    private MDanmakuView danmakuView=new MDanmakuView(getContext());
    private List<VideoInfoModel> mBeans;
    /**
     * After playback of an item has been started through fixdPlay, fixzPlay, next, prev or
     * playIndex, this holds the playing item's index plus one. For example, while item 0 plays it
     * is 1.
     */
    private int mCurPos;
    /** The item whose playback playStart began last; the events name it. */
    private VideoInfoModel mPlaying;
    /**
     * Starts as null and is filled from the ad1 entry on the first playStart. After that it is
     * reread only when adUpdate sets it back to null.
     */
    private JSONObject adVideo;
    private DlnaView dlnaView;
    private UZModuleContext uzContext;
    private UZModuleContext listener;
    private AdVideoView adControlView;
    private boolean selectAutoPlay;
    private JSONArray mStyles;
    private boolean forceDeviceOrientation;
    private TitleView titleView;
    private PreloadManager mPreloadManager;
    private boolean openCache;
    /**
     * Corner radius in pixels for the clip in dispatchDraw. It stays 0, a plain rectangle, until
     * setPlayData sets it.
     */
    private int radius = 0;


    public FixzPlayView(@NonNull Context context) {
        super(context);
    }

    public FixzPlayView(@NonNull Context context, @Nullable   AttributeSet attrs) {
        super(context, attrs);
    }

    public FixzPlayView(@NonNull Context context, @Nullable   AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The path is rebuilt on each draw from the measured size, so the clip follows any change
        // in size.
        Path path = new Path();
        RectF rect=new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // From Android P on, clipPath no longer accepts Region.Op.REPLACE, so the single-argument
        // form (an intersect) is used there instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            canvas.clipPath(path);
        } else {
            canvas.clipPath(path, Region.Op.REPLACE);
        }
        // The clip is set before the children draw, so the video surface and all overlays are cut
        // to the rounded corners.
        super.dispatchDraw(canvas);
    }


    @Override
    public  void  setPlayData(UZModuleContext moduleContext,UZModuleContext listenerCtx,boolean isLive,int radius){
        // Decoder options must be added before playback starts, so they are all read here before
        // fixzPlay or fixdPlay begins an item.
        setEnableAccurateSeek(true);
        this.radius = radius;
        this.uzContext =moduleContext;
        this.listener=listenerCtx;
        this.mContext=moduleContext.getContext();
        this.mStyles= moduleContext.optJSONArray("styles");
        this.forceDeviceOrientation=moduleContext.optBoolean("forceDeviceOrientation",true);
        JSONArray optionValues = moduleContext.optJSONArray("optionValues");
        // Each entry maps category 1 to a format option, 2 to codec, 3 to sws and 4 to player. Any
        // other category is ignored. If an entry is not a JSON object, getJSONObject throws, and
        // the empty catch skips only that entry.
        if (optionValues!=null&& optionValues.length()>0){
            for (int i=0; i<optionValues.length(); i++){
                try {
                    JSONObject option = optionValues.getJSONObject(i);
                    if (option != null) {
                        String value =option.optString("value","0");
                        String key =option.optString("key","");
                        int category =option.optInt("category",0);
                        if (category == 1) {
                           addFormatOption(key, value);
                        } else if (category == 2) {
                            addCodecOption(key, value);
                        } else if (category == 3) {
                            addSwsOption(key, value);
                        } else if (category == 4) {
                           addPlayerOption(key, value);
                        }
                    }
                }catch (JSONException e){
                }
            }
        }

        // Same dispatch as above, but the value is read as a long with a default of 0, so the
        // numeric overloads of the option setters are used.
        JSONArray optionIntValues = moduleContext.optJSONArray("optionIntValues");
        if (optionIntValues!=null&& optionIntValues.length()>0){
            for (int i=0; i<optionIntValues.length(); i++){
                try {
                    JSONObject option = optionIntValues.getJSONObject(i);
                    if (option != null) {
                        long value =option.optLong("value",0);
                        String key =option.optString("key","");
                        int category =option.optInt("category",0);
                        if (category == 1) {
                            addFormatOption(key, value);
                        } else if (category == 2) {
                            addCodecOption(key, value);
                        } else if (category == 3) {
                            addSwsOption(key, value);
                        } else if (category == 4) {
                            addPlayerOption(key, value);
                        }
                    }
                }catch (JSONException e){
                }
            }
        }

        if(isLive){
            fixzPlay();
        }else{
            fixdPlay();
        }
    }

    public void fixdPlay(){
        // Each flag defaults to true except loop. These values are read once, at setup.
        boolean showBottomProcess = uzContext.optBoolean("showBottomProcess",true);
        boolean showSelect = uzContext.optBoolean("showSelect",true);
        boolean showSpeed = uzContext.optBoolean("showSpeed",true);
        boolean loop = uzContext.optBoolean("loop",false);
        boolean showBack = uzContext.optBoolean("showBack",true);
        selectAutoPlay = uzContext.optBoolean("selectAutoPlay",true);
        setLooping(loop);
        // A missing or out-of-range index makes mBeans.get throw here, before anything else is
        // wired.
        mBeans= ModuleUtil.getfixdList(uzContext);
        setVideoController(mController);
        mCurPos = uzContext.optInt("index",0);
        VideoInfoModel bean=mBeans.get(mCurPos);
        mControlView.mIsShowBottomProgress=showBottomProcess;
        mControlView.setData(mBeans,mCurPos);
        mControlView.setStyles(mStyles,uzContext);
        mControlView.showSelect(showSelect);
        mControlView.showSpeed(showSpeed);
        mControlView.showBack(showBack);
        // The orientation flag is passed inverted here, the same as in enterFullScreen, while
        // fixzPlay passes it unchanged.
        mControlView.setForceDeviceOrientation(!forceDeviceOrientation);
        mControlView.setOnProcessListener(new  VodControlView.OnProcessListener() {
            @Override
            public void onProcessChanged(int position) {
                try {
                    JSONObject ret = new JSONObject();
                    // mPlaying is set by playStart, so position updates always name the item now
                    // playing, even after a switch.
                    ret.put("vid", mPlaying.getVid());
                    ret.put("uid", mPlaying.getUid());
                    ret.put("url", mPlaying.getUrl());
                    ret.put("position", position);
                    ret.put("code", 1);
                    if (listener !=null){
                        listener.success(ret,false);
                    }
                }catch (JSONException e){
                }
            }
        });
        // Selecting an item in the control view reports it with code 11 and the selected index.
        mControlView.setOnRateSwitchListener(new MainView.OnRateSwitchListener() {
            @Override
            public void onRateChange(VideoInfoModel bean, int position) {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("vid", bean.getVid());
                    ret.put("uid", bean.getUid());
                    ret.put("url", bean.getUrl());
                    ret.put("index", position);
                    ret.put("code", 11);
                    if (listener !=null){
                        listener.success(ret,false);
                    }
                }catch (JSONException e){
                }
                // When selectAutoPlay is false, the selection is only reported. Playback and
                // mCurPos stay on the current item. Otherwise mCurPos becomes position + 1, one
                // past the selected item, matching the rule used by next and prev.
                if (selectAutoPlay){
                    mCurPos=position+1;
                    release();
                    mController.removeAllControlComponent();
                    playStart(bean);
                }
            }
        });
        // dlnaView must exist before playStart, because start hands it to
        // addDefaultControlComponent.
        dlnaView=new DlnaView(getContext());
        playStart(bean);
        addOnStateChangeListener(new VideoView.SimpleOnStateChangeListener(){
            @Override
            public void onPlayStateChanged(int playState) {
                // Uses the loop value read at setup, not any later setLooping from the title view.
                // A list with a single item is not advanced when playback completes.
                if(playState==STATE_PLAYBACK_COMPLETED){
                    if(!loop){
                        if(mBeans.size()>1){
                           // next shows the no-next toast once the last item has finished, so a
                           // list ends there.
                           next();
                        }
                    }
                }
            }
        });
        // Increments only after playStart. When no ad is shown, start already ran with mCurPos
        // equal to the index itself, so a preload task added there gets that index rather than
        // index + 1.
        mCurPos++;
    }

    public void fixzPlay(){
        // This path has no selectAutoPlay, bottom-progress, select or speed flags. Only showBack
        // is read.
        mBeans=ModuleUtil.getfixzList(uzContext);
        setVideoController(mController);
        mCurPos = uzContext.optInt("index",0);
        boolean showBack = uzContext.optBoolean("showBack",true);
        final VideoInfoModel bean=mBeans.get(mCurPos);
        mControlView.showBack(showBack);
        mControlView.setData(mBeans,mCurPos);
        mControlView.setStyles(mStyles,uzContext);
        // Unlike fixdPlay, the orientation flag is passed here as given.
        mControlView.setForceDeviceOrientation(forceDeviceOrientation);
        mControlView.setOnProcessListener(new  VodControlView.OnProcessListener() {
            @Override
            public void onProcessChanged(int position) {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("vid", mPlaying.getVid());
                    ret.put("uid", mPlaying.getUid());
                    ret.put("url", mPlaying.getUrl());
                    ret.put("position", position);
                    ret.put("code", 1);
                    if (listener !=null){
                        listener.success(ret,false);
                    }
                }catch (JSONException e){
                }
            }
        });
        mControlView.setOnRateSwitchListener(new MainView.OnRateSwitchListener() {
            @Override
            public void onRateChange(VideoInfoModel bean, int position) {
                // Always switches to the selected item and sets mCurPos to one past it. No code 11
                // event is sent on this path.
                mCurPos=position+1;
                release();
                mController.removeAllControlComponent();
                playStart(bean);
            }
        });
        addOnStateChangeListener(new VideoView.SimpleOnStateChangeListener(){
            @Override
            public void onPlayStateChanged(int playState) {
                // On completion code 14 is sent first, then playback moves on while a next item
                // exists, as in next().
                if(playState==STATE_PLAYBACK_COMPLETED){
                    try {
                        JSONObject ret = new JSONObject();
                        ret.put("vid", mPlaying.getVid());
                        ret.put("uid", mPlaying.getUid());
                        ret.put("url", mPlaying.getUrl());
                        ret.put("text", "播放结束");
                        ret.put("code", 14);
                        if (listener !=null){
                            listener.success(ret,false);
                        }
                    }catch (JSONException e){

                    }
                    // Example: 3 items, item 2 finished, mCurPos 3. Then 3 <= 2 fails, so nothing
                    // more plays and no toast appears, unlike next().
                    if(mBeans.size()>1&&mCurPos<=(mBeans.size()-1)){
                        VideoInfoModel nextBean=mBeans.get(mCurPos);
                        mControlView.setData(mBeans,mCurPos);
                        mCurPos++;
                        release();
                        mController.removeAllControlComponent();
                        playStart(nextBean);
                    }
                }else  if(playState==STATE_PREPARED){
                    // Code 15 is sent each time an item becomes prepared, including items reached
                    // by switching.
                    try {
                        JSONObject ret = new JSONObject();
                        ret.put("vid", mPlaying.getVid());
                        ret.put("uid", mPlaying.getUid());
                        ret.put("url", mPlaying.getUrl());
                        ret.put("code", 15);
                        if (listener !=null){
                            listener.success(ret,false);
                        }
                    }catch (JSONException e){
                    }
                }
            }
        });
        dlnaView=new DlnaView(getContext());
        // Here mCurPos is incremented before playStart, so start sees the index plus one when it
        // adds a preload task.
        mCurPos++;
        playStart(bean);
    }

    @Override
    public  void next(){
        // With two or more items, mCurPos is the index of the next item. Example: 3 items, item 0
        // playing, mCurPos 1, so item 1 plays and mCurPos becomes 2.
        if(mBeans.size()>1){
            if(mCurPos<=(mBeans.size()-1)){
                VideoInfoModel nextBean=mBeans.get(mCurPos);
                // setData gets the new index before mCurPos is incremented, so the control view
                // highlights the item about to play.
                mControlView.setData(mBeans,mCurPos);
                mCurPos++;
                release();
                mController.removeAllControlComponent();
                playStart(nextBean);
            }else{
                Toast.makeText(getContext(), "没有下一集了!", Toast.LENGTH_LONG).show();
            }
        }else{
            // With a single item, next replays item 0 and leaves mCurPos unchanged.
            VideoInfoModel nextBean=mBeans.get(0);
            mControlView.setData(mBeans,0);
            release();
            mController.removeAllControlComponent();
            playStart(nextBean);
        }
    }

    @Override
    public  void prev(){
        if(mBeans.size()>1){
            // mCurPos points one past the current item, so the previous one is mCurPos - 2
            if(mCurPos<=(mBeans.size())&&mCurPos>=2){
                VideoInfoModel prevBean=mBeans.get(mCurPos-2);
                mControlView.setData(mBeans,mCurPos-2);
                mCurPos--;
                release();
                mController.removeAllControlComponent();
                playStart(prevBean);
            }else{
                Toast.makeText(getContext(), "没有上一集了!", Toast.LENGTH_LONG).show();
            }
        }else{
            // As in next, a single-item list restarts item 0.
            VideoInfoModel prevBean=mBeans.get(0);
            mControlView.setData(mBeans,0);
            release();
            mController.removeAllControlComponent();
            playStart(prevBean);
        }
    }

    @Override
    public  void playIndex(int index){
        if(mBeans.size()>1){
            // An index outside the list does nothing, with no toast. With one item, the given
            // index is ignored and item 0 replays.
            if(mCurPos<=(mBeans.size())&&index>=0&&index<mBeans.size()){
                VideoInfoModel nextBean=mBeans.get(index);
                mControlView.setData(mBeans,index);
                // Sets mCurPos to one past the chosen index, the same rule next and prev keep.
                mCurPos=index+1;
                release();
                mController.removeAllControlComponent();
                playStart(nextBean);
            }
        }else{
            VideoInfoModel nextBean=mBeans.get(0);
            mControlView.setData(mBeans,0);
            release();
            mController.removeAllControlComponent();
            playStart(nextBean);
        }
    }

    /**
     * Plays the ad1 video first when it is enabled and has a non-empty url, and otherwise goes
     * straight to start(bean). ad1 is read from uzContext until adUpdate sets another, which the
     * later items then show.
     */
    private void playStart(final VideoInfoModel bean){
        // mPlaying is set before any ad plays, so events sent during the ad already name this
        // item.
        mPlaying=bean;
        if(adVideo==null){
            adVideo=uzContext.optJSONObject("ad1");
        }
        // An empty ad object, isShow false or an empty url each lead straight to start(bean).
        // isShowSkip defaults to true, type to video and duration to 10.
        if(adVideo!=null&&adVideo.length()>0){
            boolean isShow=adVideo.optBoolean("isShow",false);
            boolean isShowSkip=adVideo.optBoolean("isShowSkip",true);
            String type=adVideo.optString("type","video");
            int duration=adVideo.optInt("duration",10);
            if(isShow){
                // Only one ad view is kept. An earlier one is released before the new one is
                // built.
                if(adControlView!=null){
                    adControlView.release();
                    adControlView=null;
                }
                String adUrl=adVideo.optString("url","");
                if(adUrl!=null&&adUrl.length()>0){
                    adControlView=new AdVideoView(mContext);
                    boolean showBack = uzContext.optBoolean("showBack",true);
                    if(showBack){
                        adControlView.showBack();
                    }
                    // The ad callbacks send codes 2 for click, 14 for the skip button, 12 for
                    // detail, 0 for back and 15 for the time area. Each carries the ad1 object,
                    // which the playback events of fixzPlay with codes 14 and 15 lack.
                    adControlView.setListener(new AdVideoView.AdVideoListener() {
                        @Override
                        public void onAdClick() {
                            try {
                                JSONObject ret = new JSONObject();
                                ret.put("ad1", adVideo);
                                ret.put("vid", bean.getVid());
                                ret.put("uid", bean.getUid());
                                ret.put("text", "ad1点击返回");
                                ret.put("code", 2);
                                if (listener !=null){
                                    listener.success(ret,false);
                                }
                            }catch (JSONException e){
                            }

                        }

                        @Override
                        public void onSkip() {
                           // onSkip, onSkipAd and onComplete all release the ad playback and clear
                           // the components before start adds the item's own components.
                           release();
                           mController.removeAllControlComponent();
                           start(bean);
                        }

                        @Override
                        public void onSkipAd() {
                            try {
                                JSONObject ret = new JSONObject();
                                ret.put("ad1", adVideo);
                                ret.put("vid", bean.getVid());
                                ret.put("uid", bean.getUid());
                                ret.put("text", "Skip点击返回");
                                ret.put("code", 14);
                                if (listener !=null){
                                    listener.success(ret,false);
                                }
                            }catch (JSONException e){
                            }
                            release();
                            mController.removeAllControlComponent();
                            start(bean);
                        }

                        @Override
                        public void onComplete() {
                            release();
                            mController.removeAllControlComponent();
                            start(bean);
                        }

                        @Override
                        public void detail() {
                            try {
                                JSONObject ret = new JSONObject();
                                ret.put("ad1", adVideo);
                                ret.put("vid", bean.getVid());
                                ret.put("uid", bean.getUid());
                                ret.put("text", "广告详情按钮点击");
                                ret.put("code", 12);
                                if (listener !=null){
                                    listener.success(ret,false);
                                }
                            }catch (JSONException e){
                            }

                        }

                        @Override
                        public void onBack() {
                            try {
                                JSONObject ret = new JSONObject();
                                ret.put("ad1", adVideo);
                                ret.put("vid", bean.getVid());
                                ret.put("uid", bean.getUid());
                                ret.put("text", "返回按钮点击");
                                ret.put("code", 0);
                                if (listener !=null){
                                    listener.success(ret,false);
                                }
                            }catch (JSONException e){
                            }

                        }

                        @Override
                        public void onTimeClick() {
                            try {
                                JSONObject ret = new JSONObject();
                                ret.put("ad1", adVideo);
                                ret.put("vid", bean.getVid());
                                ret.put("uid", bean.getUid());
                                ret.put("text", "Skip点击返回");
                                ret.put("code", 15);
                                if (listener !=null){
                                    listener.success(ret,false);
                                }
                            }catch (JSONException e){
                            }
                        }

                    });
                    // The ad view is added to the controller before play, so it draws over the
                    // video while the ad runs.
                    mController.addControlComponent(adControlView);
                    // Urls beginning with widget are turned into real paths by the module context.
                    // Any other url is used as is.
                    if(adUrl.startsWith("widget")){
                        adUrl=uzContext.makeRealPath(adUrl);
                    }
                    adControlView.play(adUrl,isShowSkip,type,duration);
                }else{
                    start(bean);
                }
            }else{
                start(bean);
            }
        }else{
            start(bean);
        }
    }

    private void start(final VideoInfoModel bean){
        // All settings are read again from uzContext for every item. autoPlay and showShot default
        // to true, and fontName to null.
        JSONObject adImage=uzContext.optJSONObject("ad2");
        boolean autoPlay=uzContext.optBoolean("autoPlay",true);
        boolean showShot = uzContext.optBoolean("showShot",true);
        String fontName = uzContext.optString("fontName",null);
        String title=bean.getTitle();
        boolean isLive=bean.isLive();
        String videoUrl=bean.getUrl();
        // The ad2 image is added only when its object is non-empty and isShow is true. Its click
        // sends code 3 together with the ad2 object.
        if(adImage!=null&&adImage.length()>0){
            boolean isShow=adImage.optBoolean("isShow",false);
            if(isShow){
                AdImageView adImageView=new AdImageView(mContext);
                adImageView.setAdImage(uzContext,adImage);
                adImageView.setListener(new AdImageView.AdImageListener() {
                    @Override
                    public void onAdClick() {
                        try {
                            JSONObject ret = new JSONObject();
                            ret.put("text", "ad2点击返回");
                            ret.put("vid", bean.getVid());
                            ret.put("uid", bean.getUid());
                            ret.put("ad2", adImage);
                            ret.put("code", 3);
                            if (listener !=null){
                                listener.success(ret,false);
                            }
                        }catch (JSONException e){
                        }
                    }
                });
                mController.addControlComponent(adImageView);
            }
        }
        // A new TitleView is built for each item. It starts from the current looping state and
        // screen scale, so these persist across switches.
        titleView=new TitleView(getContext());
        titleView.setTitle(title);
        titleView.setFontName(fontName);
        titleView.setLoopState(mIsLooping);
        titleView.setScreenType(mCurrentScreenScaleType);
        titleView.setLoopListener(new TitleView.LoopListener() {
            @Override
            public void onClick(boolean isLoop) {
                // Changes looping on the player, but not the loop value that fixdPlay captured for
                // advancing on completion.
                setLooping(isLoop);
            }
        });
        titleView.setDanmakuListener(new TitleView.DanmakuListener() {
            @Override
            public void onClick(boolean isOpen) {
                // Opening danmaku shows the danmaku view and the control view's panel. Closing
                // hides both, then code 5 reports the new state.
                if(isOpen){
                    danmakuView.show();
                    mControlView.showPan();
                }else{
                    danmakuView.hide();
                    mControlView.hidePan();
                }
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("text", "弹幕开启状态");
                    ret.put("vid", bean.getVid());
                    ret.put("uid", bean.getUid());
                    ret.put("isOpen", isOpen);
                    ret.put("code", 5);
                    if (listener !=null){
                        listener.success(ret,false);
                    }
                }catch (JSONException e){
                }
            }
        });
        mController.showShot(showShot);
        // The danmaku view is re-added for each item and starts hidden until the title view opens
        // it.
        mController.addControlComponent(danmakuView);
        danmakuView.hide();
        mController.addDefaultControlComponent(titleView,dlnaView,isLive,mControlView,uzContext,bean,listener);
        boolean hideControl = uzContext.optBoolean("hideControl",false);
        // hideControl removes every component just added, including the ad2 image and danmaku
        // view, so the video plays with no overlays.
        if (hideControl){
            mController.removeAllControlComponent();
        }
        // With caching on, only the current url is kept as a preload task, and playback uses the
        // url that the preload manager returns for it.
        if (openCache){
            PreloadManager.getInstance(getContext()).removeAllPreloadTask();
            PreloadManager.getInstance(getContext()).addPreloadTask(videoUrl, mCurPos);
            videoUrl =mPreloadManager.getPlayUrl(videoUrl);
        }
        setUrl(videoUrl);
        // With autoPlay false, the url is set but playback waits for a later start call.
        if(autoPlay){
            start();
        }
    }

    @Override
    public void addDanmaku(String text,boolean isSelf){
        // Text is forwarded to the single danmaku view created with this view. It is added even
        // while the danmaku is hidden.
        if (danmakuView!=null){
            danmakuView.addDanmaku(text,isSelf);
        }
    }

    @Override
    public void addVipView() {
        mControlView.showVipView();
    }

    @Override
    public void removeVipView() {
        mControlView.hideVipView();
    }

    @Override
    public void enterFullScreen(){
        if (mControlView!=null){
            // Uses the same inverted orientation flag that fixdPlay passes to the control view.
            mControlView.toggleFullScreen(!forceDeviceOrientation);
        }
    }

    /** Replaces the item at a position inside the list; an out-of-range position is ignored. */
    @Override
    public void updateData(int position,VideoInfoModel bean) {
        // The entry is replaced only in the list. The item now playing and the control view are
        // not refreshed.
        if(position>=0&&position<mBeans.size()){
            mBeans.set(position,bean);
        }
    }

    /** The new list replaces mBeans; mCurPos is kept, cut to the new list's last item. */
    @Override
    public void updateAll(List<VideoInfoModel> bean) {
        this.mBeans=bean;
        // Example: mCurPos 5 and a new list of 3 items gives 3, so next finds no next item and
        // prev plays index 1.
        mCurPos=Math.min(mCurPos,bean.size());
    }

    @Override
    public boolean isLock() {
        // Reports the controller's lock state. mController is built with the view, so the false
        // branch covers only a null controller.
        if (mController !=null){
            return mController.isLocked();
        }else {
            return false;
        }
    }

    @Override
    public JSONObject getCurrentItem() {
        JSONObject ret = new JSONObject();
        try {
            // mCurPos is one past the playing item.
            VideoInfoModel model = mBeans.get(mCurPos - 1);
            ret.put("currentIndex",mCurPos - 1);
            ret.put("vid", model.getVid());
            ret.put("url", model.getUrl());
            // A JSONException from put leaves ret holding only the keys written up to that point.
            ret.put("userInfo",model.getUserInfo());
        } catch (JSONException e) {
        }
        return ret;
    }

    @Override
    public void addComponent(JSONObject module, UZModuleContext moduleContext) throws JSONException {
        if (mControlView!=null){
            // The component is offered to the control view when it exists, and always to the
            // controller.
            mControlView.addComponent(module,moduleContext);
        }
        mController.addComponent(module,moduleContext);
    }
    @Override
    public void clean(){
        // The ad view is released but the field keeps its reference. Only the next playStart that
        // shows an ad replaces it.
        if (adControlView!=null){
            adControlView.release();
        }
        pause();
        release();
    }

    @Override
    public void setCacheEnabled(boolean isEnabled) {
        this.openCache=isEnabled;
        // Enabling caching also stores the shared preload manager that start uses to map urls.
        // Disabling it only clears the flag.
        if(isEnabled){
            mPreloadManager=PreloadManager.getInstance(getContext());
        }
    }

    @Override
    public void skip(){
        // Forwards to the last ad view built, if any. With no ad view built yet, this does
        // nothing.
        if(adControlView !=null){
            adControlView.skip();
        }
    }

    @Override
    public void adUpdate(JSONObject ad){
        // The new ad applies from the next playStart, since the running ad is not touched. Passing
        // null makes the next playStart read ad1 from uzContext again.
        adVideo=ad;
    }

    @Override
    public void showSelectView() {
        // Each show method below is a no-op until its target exists. The title view exists only
        // after start has run once.
        if (mControlView !=null){
            mControlView.showSelectView();
        }
    }

    @Override
    public void showDlnaView() {
        if (titleView !=null){
            titleView.showDlnaView();
        }
    }

    @Override
    public void showSpeedView() {
        if (mControlView !=null){
            mControlView.showSpeedView();
        }
    }


}
