/*
 * Bridges script calls from a hybrid web page to native video players, downloads, draw-feed ads
 * and DLNA casting. Each public jsmethod_ method reads its arguments from a UZModuleContext and
 * answers through that same context, usually with a JSON object whose code is 0 on success and -1
 * on failure. Two players can be alive at once: dView, a fixed player built by fixdPlay or
 * fixzPlay, and fView, a scrolling feed built by dbPlay or zbPlay. Most playback calls act on
 * whichever of the two is non-null, and each player answers separately. DLNA search and push keep
 * their own callback contexts, and RemotePlayer results come back through the
 * IRemotePlayback.Callback methods near the end. onClean tears down the views, the device listener
 * and the local HLS server.
 */
package com.dorrobex.module;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.dorrobex.module.dlna.control.AllShareProxy;
import com.dorrobex.module.dlna.control.base.IDMRDeviceChangeListener;
import com.dorrobex.module.dlna.control.model.DMRDeviceBrocastFactory;
import com.dorrobex.module.dlna.control.rendercontrol.IRemotePlayback;
import com.dorrobex.module.dlna.control.rendercontrol.RemotePlayer;
import com.dorrobex.module.tiny.bean.TTAdManagerHolder;
import com.dorrobex.module.tiny.bean.VideoInfoModel;
import com.dorrobex.module.tiny.cache.PreloadManager;
import com.dorrobex.module.tiny.cache.ProxyVideoCacheManager;
import com.dorrobex.module.tiny.cache.m3u8.M3U8Downloader;
import com.dorrobex.module.tiny.cache.m3u8.M3U8DownloaderConfig;
import com.dorrobex.module.tiny.cache.m3u8.OnDeleteTaskListener;
import com.dorrobex.module.tiny.cache.m3u8.OnM3U8DownloadListener;
import com.dorrobex.module.tiny.cache.m3u8.bean.M3U8Task;
import com.dorrobex.module.tiny.cache.m3u8.server.EncryptM3U8Server;
import com.dorrobex.module.tiny.util.JsParamsUtil;
import com.dorrobex.module.tiny.util.ModuleUtil;
import com.dorrobex.module.tiny.view.FixdPlayView;
import com.dorrobex.module.tiny.view.FixzPlayView;
import com.dorrobex.module.tiny.view.FullBaseView;
import com.dorrobex.module.tiny.view.FullPlayView;
import com.dorrobex.module.tiny.widget.SmartImageTask;
import com.dorrobex.module.tiny.widget.WebImage;
import com.dorrobex.module.tiny.widget.WebImageCache;
import com.dorrobex.module.upnp.upnp.Device;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.ox.player.exo.ExoMediaPlayerFactory;
import com.ox.player.exo.ExoMediaSourceHelper;
import com.ox.player.exo.player.VideoView;
import com.ox.player.exo.player.VideoViewConfig;
import com.ox.player.exo.player.VideoViewManager;
import com.ox.player.ijk.IjkPlayerFactory;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The module registers itself in two roles. As the device-change listener, search results arrive
 * in onDMRDeviceChange. As the remote playback callback, push results arrive in onSeekComplete,
 * onStopComplete and their siblings, which forward them to the script.
 */
public class YJOxPlayerModule extends UZModule implements IDMRDeviceChangeListener,IRemotePlayback.Callback {
    private final int  SDK_PERMISSION_REQUEST = 12;
    /**
     * listener is set by addEventListener and receives player events and feed clicks. dlnalistener
     * is kept from startDlnaSearch and receives device lists. pushlistener is kept from
     * startDlnaPush and receives push results. Each field holds only the latest context that set
     * it, so a newer registration replaces the older one.
     */
    private UZModuleContext listener,dlnalistener,pushlistener;
    /**
     * Feed player created by dbPlay or zbPlay. It is null before then and after remove or onClean,
     * and many methods treat null as "no feed" and either skip or reply with fail.
     */
    private FullBaseView fView;
    /**
     * Fixed player. Its runtime type is FixdPlayView or FixzPlayView depending on coreType, and
     * setOptionValue only applies its option categories when the type is FixzPlayView.
     */
    private VideoView dView;

    /**
     * Local HTTP server that turns downloaded HLS playlist paths into local URLs. It is created on
     * the first hlsStartDownload, reused by later calls and stopped and nulled in onClean.
     */
    private EncryptM3U8Server m3u8Server;
    /**
     * A single-thread executor, so the thumbnail fetches queued by addCacheDatas run one after
     * another, off the calling thread.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Rendered draw-feed ads waiting to be placed. addTTDrawAd clears the list and render
     * callbacks fill it. insertTTDrawAd reads from it but never removes entries, so the same ad
     * can be inserted more than once.
     */
    private List<VideoInfoModel> admodels = new ArrayList<>();
    private JsParamsUtil mJsParamsUtil;
    /**
     * Takes the shared JsParamsUtil, which later methods use for geometry and the typeface. It
     * also obtains PreloadManager with this context so that singleton exists before any cache or
     * preload call.
     */
    public YJOxPlayerModule(UZWebView webView) {
        super(webView);
        mJsParamsUtil = JsParamsUtil.getInstance();
        PreloadManager.getInstance(context());
    }
    //自定义字体
    public void jsmethod_setTTF(final UZModuleContext context) {
        String ttfUrl = context.optString("ttfUrl","");
        if(ttfUrl.startsWith("widget")) {
            String assets = ttfUrl.replace(":/","");
            Typeface typeface = Typeface.createFromAsset(context().getAssets(),assets);
            if(typeface != null) {
                // The typeface is stored on the shared JsParamsUtil singleton rather than on a
                // view, so it is held independently of whichever player exists.
                mJsParamsUtil.setTypeface(typeface);
                success(context);
            }else{
                fail(context);
            }
        }else {
            fail(context);
        }
    }
    /**
     * Only stores the context and sends no reply. The fixed players receive the listener once,
     * when setPlayData runs, so it should be registered before fixdPlay or fixzPlay. The feed
     * click handler reads the field at click time, so a later registration still reaches it.
     */
    public void jsmethod_addEventListener(UZModuleContext context) {
        listener = context;
    }
    /**
     * coreType 0, the default here, selects the ExoPlayer factory and a FixdPlayView. Any other
     * value selects the IJK factory and a FixzPlayView. VideoViewManager.setConfig is global, and
     * it is always called before the view is constructed.
     */
    public void jsmethod_fixdPlay(final UZModuleContext context) {
        int  coreType = context.optInt("coreType", 0);
        if(coreType == 0){
            VideoViewManager.setConfig(
                    VideoViewConfig.newBuilder()
                            .setPlayerFactory(ExoMediaPlayerFactory.create())
                            .setEnableOrientation(false)
                            .build());
            dView = new FixdPlayView(context());
        }else{
            VideoViewManager.setConfig(
                    VideoViewConfig.newBuilder()
                            .setPlayerFactory(IjkPlayerFactory.create())
                            .setEnableOrientation(false)
                            .build());
            dView = new FixzPlayView (context());
        }
        // openCache defaults to true and only ever turns caching on. When it is false the view
        // keeps whatever cache setting it starts with.
        boolean openCache = context.optBoolean("openCache", true);
        boolean fixed = context.optBoolean("fixed", true);
        String fixedOn = context.optString("fixedOn","");
        // radius is given in dp and converted to pixels. w, h, x and y come from JsParamsUtil
        // reading the script's rectangle, and x and y become the left and top margins of the
        // frame.
        int radius = UZUtility.dipToPix(context.optInt("radius",0));
        int w = mJsParamsUtil.w(context,context());
        int h = mJsParamsUtil.h(context,context());
        int x = mJsParamsUtil.x(context);
        int y = mJsParamsUtil.y(context);
        if(openCache){
            dView.setCacheEnabled(true);
        }
        // The third argument, false here, is the only flag that differs from fixzPlay, which
        // passes true. The current listener is handed to the view at this point.
        dView.setPlayData(context,listener,false,radius);
        FrameLayout.LayoutParams layoutParams =  new FrameLayout.LayoutParams(w, h);
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        // fixedOn names the frame the view is placed into, and fixed controls whether it scrolls
        // with the page. This call uses the five-argument overload; the feed players use the
        // four-argument one.
        insertViewToCurWindow(dView,layoutParams,fixedOn,fixed,true);
    }
    /**
     * Same flow as fixdPlay except that coreType defaults to 1, so IJK and FixzPlayView are chosen
     * unless 0 is passed, and setPlayData receives true.
     */
    public void jsmethod_fixzPlay(final UZModuleContext context) {
        int  coreType = context.optInt("coreType", 1);
        if(coreType == 0){
            VideoViewManager.setConfig(
                    VideoViewConfig.newBuilder()
                            .setPlayerFactory(ExoMediaPlayerFactory.create())
                            .setEnableOrientation(false)
                            .build());
            dView = new FixdPlayView(context());
        }else{
            VideoViewManager.setConfig(
                    VideoViewConfig.newBuilder()
                            .setPlayerFactory(IjkPlayerFactory.create())
                            .setEnableOrientation(false)
                            .build());
            dView = new FixzPlayView (context());
        }
        boolean openCache = context.optBoolean("openCache", true);
        boolean fixed = context.optBoolean("fixed", true);
        String fixedOn = context.optString("fixedOn","");
        int radius = UZUtility.dipToPix(context.optInt("radius",0));
        int w = mJsParamsUtil.w(context,context());
        int h = mJsParamsUtil.h(context,context());
        int x = mJsParamsUtil.x(context);
        int y = mJsParamsUtil.y(context);
        if(openCache){
            dView.setCacheEnabled(true);
        }
        dView.setPlayData(context,listener,true,radius);
        FrameLayout.LayoutParams layoutParams =  new FrameLayout.LayoutParams(w, h);
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        insertViewToCurWindow(dView,layoutParams,fixedOn,fixed,true);
    }
    /**
     * The feed player always uses the IJK factory. The view is assigned to fView before its
     * listener and data are set, and a previous feed view is not stopped here.
     */
    public void jsmethod_dbPlay(final UZModuleContext context) {
        VideoViewManager.setConfig(
                VideoViewConfig.newBuilder()
                        .setPlayerFactory(IjkPlayerFactory.create())
                        .setEnableOrientation(false)
                        .build()
        );
        boolean fixed = context.optBoolean("fixed", true);
        String fixedOn = context.optString("fixedOn","");
        int w = mJsParamsUtil.w(context,context());
        int h = mJsParamsUtil.h(context,context());
        int x = mJsParamsUtil.x(context);
        int y = mJsParamsUtil.y(context);
        fView = new FullPlayView(context());
        // Feed clicks are forwarded with success(extra,false) so the addEventListener callback
        // stays registered for later events. When no listener has been set, clicks are dropped.
        fView.setOnActionListener(new FullBaseView.OnActionListener() {
            @Override
            public void onClick(final JSONObject extra) {
                if (listener!=null){
                    listener.success(extra,false);
                }
            }
        });
        // setData receives false here, and zbPlay passes true. That flag is the only difference
        // between the two methods.
        fView.setData(context,false);
        FrameLayout.LayoutParams layoutParams =  new FrameLayout.LayoutParams(w, h);
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        insertViewToCurWindow(fView,layoutParams,fixedOn,fixed);
    }
    /**
     * Identical to dbPlay except that setData receives true.
     */
    public void jsmethod_zbPlay(final UZModuleContext context) {
        VideoViewManager.setConfig(
                VideoViewConfig.newBuilder()
                        .setPlayerFactory(IjkPlayerFactory.create())
                        .setEnableOrientation(false)
                        .build()
        );
        boolean fixed = context.optBoolean("fixed", true);
        String fixedOn = context.optString("fixedOn","");
        int w = mJsParamsUtil.w(context,context());
        int h = mJsParamsUtil.h(context,context());
        int x = mJsParamsUtil.x(context);
        int y = mJsParamsUtil.y(context);
        fView = new FullPlayView(context());
        fView.setOnActionListener(new FullBaseView.OnActionListener() {
            @Override
            public void onClick(final JSONObject extra) {
                if (listener!=null){
                    listener.success(extra,false);
                }
            }
        });
        fView.setData(context,true);
        FrameLayout.LayoutParams layoutParams =  new FrameLayout.LayoutParams(w, h);
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        insertViewToCurWindow(fView,layoutParams,fixedOn,fixed);
    }

    /***
     * 开启全部缓存
     * */
    public void jsmethod_addCacheDatas(final UZModuleContext context) {
        // Warms caches for a list of items and sends no reply. A missing "data" array does
        // nothing. Each item's thumbnail and video URL are handled independently.
        JSONArray datas = context.optJSONArray("data");
        if (datas != null){
            for (int i = 0;i < datas.length();i++) {
                JSONObject item = datas.optJSONObject(i);
                String thumb = item.optString("thumb","");
                String url = item.optString("url","");
                // The "http" prefix also matches "https". Local or widget paths are skipped for
                // both the thumbnail and the URL.
                if (thumb.startsWith("http")){
                    SmartImageTask task = new SmartImageTask(context(), new WebImage(thumb));
                    // The completion handler ignores the bitmap, so the fetch is done only for its
                    // side effects on the thread queued in mExecutorService.
                    task.setOnCompleteHandler(new SmartImageTask.OnCompleteHandler() {
                        @Override
                        public void onComplete(Bitmap bitmap) {

                        }
                    });
                    task.executeOn(mExecutorService);
                }
                if (url.startsWith("http")){
                    // The preload index is the item's position in the array, so the third item is
                    // queued with index 2.
                    PreloadManager.getInstance(context()).addPreloadTask(url, i);
                }
            }
        }
    }
    /***
     * 初始化信息流广告
     * */
    public void jsmethod_initTTDrawAd(final UZModuleContext context) {
        // appId defaults to an empty string. init must run before get() is used here and by the ad
        // methods below, so initTTDrawAd is expected before addTTDrawAd.
        String appId = context.optString("appId", "");
        TTAdManagerHolder.init(context(),appId);
        TTAdManagerHolder.get().requestPermissionIfNecessary(context());
    }
    /***
     * 插入信息流广告
     * */
    public void jsmethod_insertTTDrawAd(final UZModuleContext context) {
        // The list is shuffled and its first entry taken, which picks a random loaded ad. index is
        // the feed position passed to addDrawAd and defaults to 0. No reply is sent, and nothing
        // happens while no ad has rendered.
        if(fView != null && admodels != null && admodels.size() > 0) {
            Collections.shuffle(admodels);
            int index = context.optInt("index", 0);
            fView.addDrawAd(admodels.get(0),index);
        }
    }
    /***
     * 加载信息流广告
     * */
    public void jsmethod_addTTDrawAd(final UZModuleContext context) {
        // The ads are sized to the feed, so without one there is nothing to load for.
        if (fView == null) {
            fail(context);
            return;
        }
        // Old ads are dropped before a new load. count defaults to 1, and the slot size is the
        // feed view's current width and height in pixels.
        admodels.clear();
        String adPosId = context.optString("adPosId", "");
        int count = context.optInt("count", 1);
        TTAdNative mTTAdNative = TTAdManagerHolder.get().createAdNative(context());
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adPosId)
                .setExpressViewAcceptedSize(fView.getWidth(), fView.getHeight())//广告view的尺寸
                .setAdCount(count)// 广告数量
                .build();
        // The load is asynchronous. onError replies code -1 with the SDK's message and keeps the
        // callback (false), so a later reply through the same context is still possible.
        mTTAdNative.loadExpressDrawFeedAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                try {
                    JSONObject extra = new JSONObject();
                    extra.put("code",-1);
                    extra.put("text", message);
                    context.success(extra,false);
                } catch (JSONException e) {
                }
            }
            @Override
            public void onNativeExpressAdLoad(final List<TTNativeExpressAd> ads) {
                // A null or empty result returns without any reply to the script.
                if (ads == null || ads.size() == 0){
                    return;
                }
                // Each ad may interrupt video playback and gets an interaction listener. Only
                // onRenderSuccess does any work; click, show and render failure are ignored.
                for (final TTNativeExpressAd ad : ads) {
                    //设置是否允许其他播放器播放
                    ad.setCanInterruptVideoPlay(true);
                    ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int type) {

                        }
                        @Override
                        public void onAdShow(View view, int type) {

                        }
                        @Override
                        public void onRenderFail(View view, String msg, int code) {

                        }
                        @Override
                        public void onRenderSuccess(View view, float width, float height) {
                            // Each successful render wraps the ad's view in a VideoInfoModel
                            // marked as an ad. The count check caps the list: with count 2 and
                            // three renders, the third is dropped.
                            View adView = ad.getExpressAdView();
                            VideoInfoModel model = new VideoInfoModel(adView);
                            model.setAd(true);
                            if (admodels.size() < count){
                                admodels.add(model);
                            }
                        }
                    });
                    //调用render方法后sdk才会开始展示广告
                    ad.render();
                }
                // This code 0 reply is sent right after render() is called on every ad, before any
                // render callback. admodels can therefore still be empty when the script receives
                // it, and insertTTDrawAd does nothing until renders complete.
                try {
                    JSONObject extra = new JSONObject();
                    extra.put("code",0);
                    extra.put("text","\u6210\u529f");
                    context.success(extra,false);
                } catch (JSONException e) {
                }
            }
        });
    }

    /***
     * 红包动作
     * */
    public void jsmethod_hongbaoAction(final UZModuleContext context) {
        // Feed only. action defaults to 3 and is passed through unchanged, and no reply is sent.
        if(fView != null) {
            int action = context.optInt("action",3);
            fView.hongbaoAction(action);
        }
    }


    /**
     * 更新数据
     */
    public void jsmethod_updateDataAtIndex(final UZModuleContext context) {
        // The two players take different argument shapes. The fixed player reads a nested "data"
        // object, and the feed reads a top-level "url". Both use the same top-level index, which
        // defaults to 0. No reply is sent.
        if(dView != null) {
            int index = context.optInt("index", 0);
            JSONObject item = context.optJSONObject("data");
            String vid = item.optString("vid","");
            String uid=item.optString("uid","");
            String title=item.optString("title","");
            String thumb=item.optString("thumb","");
            String url=item.optString("url","");
            // URLs starting with "widget" are resolved by makeRealPath into a real path before
            // being stored. Other URLs are kept as given.
            if(url.startsWith("widget")){
                url=context.makeRealPath(url);
            }
            int screenScale=item.optInt("screenScale",0);
            String ind=item.optString("index","");
            VideoInfoModel bean = new VideoInfoModel(title,thumb,url,false,screenScale,ind,vid,uid,false);
            dView.updateData(index,bean);
        }
        if(fView != null) {
            int index = context.optInt("index", 0);
            String url = context.optString("url", "");
            fView.updateDataAtIndex(index,url);
        }
    }
    /**
     * 更新所有
     */
    public void jsmethod_updateAll(final UZModuleContext context) {
        if(dView != null){
            // Replaces the fixed player's whole list with one built by ModuleUtil.getfixdList. The
            // feed is not touched, and no reply is sent.
            List<VideoInfoModel> mBeans = ModuleUtil.getfixdList(context);
            dView.updateAll(mBeans);
        }
    }
    /**
     * 更新红包进度
     */
    public void jsmethod_setHBProgress(final UZModuleContext context) {
        // Feed only. progress defaults to 0 and no reply is sent.
        if(fView != null){
            int progress = context.optInt("progress", 0);
            fView.setHBProgress(progress);
        }
    }
    /**
     * 添加组件
     */
    public void jsmethod_addComponent(final UZModuleContext context) {
        // Both views are tried in turn, and each one reports separately; fail only when neither exists.
        if(dView != null){
            try {
                // The whole argument object is the component description. A JSONException from
                // parsing or from the view replies fail for that view only.
                JSONObject component = context.asJSONObject();
                dView.addComponent(component,context);
                success(context);
            } catch (JSONException e) {
                fail(context);
            }
        }else if(fView == null){
            fail(context);
        }
        if(fView != null) {
            try {
                JSONObject component = context.asJSONObject();
                fView.addComponent(component,context);
                success(context);
            } catch (JSONException e) {
                fail(context);
            }
        }else if(dView == null){
            fail(context);
        }
    }
    /**
     * 更新组件
     */
    public void jsmethod_updateComponent(final UZModuleContext context) {
        // Follows the same path as addComponent, including calling addComponent on each view, so
        // an update is applied the same way an add is.
        if(dView != null){
            try {
                JSONObject component = context.asJSONObject();
                dView.addComponent(component,context);
                success(context);
            } catch (JSONException e) {
                fail(context);
            }
        }else if(fView == null){
            fail(context);
        }
        if (fView!=null){
            try {
                JSONObject component = context.asJSONObject();
                fView.addComponent(component,context);
                success(context);
            } catch (JSONException e) {
                fail(context);
            }
        }else if(dView == null){
            fail(context);
        }
    }
    /**
     * 添加样式
     */
    public void jsmethod_addStyle(final UZModuleContext context) {
        // Feed only. The whole argument object is the style. With no feed, or on a JSONException,
        // the reply is fail.
        if (fView!=null){
            try {
                JSONObject style = context.asJSONObject();
                fView.addStyle(style,context);
                success(context);
            } catch (JSONException e) {
                fail(context);
            }
        }else{
            fail(context);
        }
    }
    /**
     * 更新样式
     */
    public void jsmethod_updateStyles(final UZModuleContext context) {
        if (fView!=null){
            try {
                JSONObject rootJson = context.asJSONObject();
                // If "styles" is absent, optJSONArray yields null, and that null is passed to the
                // view unchanged.
                JSONArray styles = rootJson.optJSONArray("styles");
                fView.updateStyles(styles,context);
                success(context);
            } catch (JSONException e) {
                fail(context);
            }
        }else{
            fail(context);
        }
    }
    /**
     * 更新用户信息
     */
    public void jsmethod_updateUserInfo(final UZModuleContext context) {
        if (fView!=null){
            // A null argument object replies fail. A missing "userInfo" key passes null to the
            // view and still replies success.
            JSONObject rootJson = context.asJSONObject();
            if (rootJson!=null){
                JSONObject userInfo = rootJson.optJSONObject("userInfo");
                fView.updateUserInfo(userInfo);
                success(context);
            }else{
                fail(context);
            }
        }else{
            fail(context);
        }
    }
    /**
     * 在后面追加数据
     */
    public void jsmethod_addDataAfter(final UZModuleContext context) {
        if (fView!=null){
            // getdbList builds the models from the arguments. An empty list replies fail instead
            // of appending nothing, so the script can tell that no item was parsed.
            List<VideoInfoModel> vb = ModuleUtil.getdbList(context);
            if (vb.size() > 0){
                fView.addDataAfter(vb);
                success(context);
            }else{
                fail(context);
            }
        }else{
            fail(context);
        }
    }
    /**
     * 在前面添加数据
     */
    public void jsmethod_addDataBefore(final UZModuleContext context) {
        if (fView!=null){
            // Same rules as addDataAfter, but the items go before the feed's current items.
            List<VideoInfoModel> vb = ModuleUtil.getdbList(context);
            if (vb.size() > 0){
                fView.addDataBefore(vb);
                success(context);
            }else{
                fail(context);
            }
        }else{
            fail(context);
        }
    }
    /**
     * 在指定位置前插入数据
     */
    public void jsmethod_insertDataBefore(final UZModuleContext context) {
        if (fView!=null){
            List<VideoInfoModel> vb = ModuleUtil.getdbList(context);
            // index defaults to 0 and marks the position the items are inserted before. An empty
            // list replies fail.
            int index = context.optInt("index", 0);
            if (vb.size() > 0){
                fView.insertDataBefore(vb,index);
                success(context);
            }else{
                fail(context);
            }
        }else{
            fail(context);
        }
    }
    /**
     * 显示VIP视图
     */
    public void jsmethod_showVipView(final UZModuleContext context) {
        // Fixed player only, and no reply is sent.
        if (dView!=null){
            dView.addVipView();
        }
    }
    /**
     * 隐藏VIP视图
     */
    public void jsmethod_hideVipView(final UZModuleContext context) {
        if (dView!=null){
            dView.removeVipView();
        }
    }
    /**
     * 停止刷新
     */
    public void jsmethod_stopFresh(final UZModuleContext context) {
        // Feed only, and no reply is sent.
        if (fView!=null){
            fView.stopFresh();
        }
    }
    /**
     * 清理缓存
     */
    public void jsmethod_clearCache(final UZModuleContext context) {
        // Clears three separate caches: the proxy video cache, the ExoPlayer media cache and the
        // web image cache. The reply is code 0 whatever those calls did, and it closes the
        // callback.
        ProxyVideoCacheManager.clearAllCache(context());
        ExoMediaSourceHelper.getInstance(context()).clearCache();
        new WebImageCache(context()).clear();
        try {
            JSONObject extra = new JSONObject();
            extra.put("code",0);
            extra.put("text","\u6e05\u9664\u7f13\u5b58\u5b8c\u6210!");
            context.success(extra,true);
        } catch (JSONException e) {
        }
    }
    /**
     * 获取缓存列表
     */
    public void jsmethod_getCacheList(final UZModuleContext context) {
        // The list comes straight from ProxyVideoCacheManager and is returned under "list" with
        // code 0.
        JSONArray cs = ProxyVideoCacheManager.getCaches(context());
        try {
            JSONObject extra = new JSONObject();
            extra.put("code",0);
            extra.put("list",cs);
            extra.put("text","\u7f13\u5b58\u5217\u8868!");
            context.success(extra,true);
        } catch (JSONException e) {
        }
    }
    /**
     * 下一个
     */
    public void jsmethod_next(final UZModuleContext context) {
        // Moves both players when both exist, and sends no reply. playIndex, start, pause and the
        // other control methods below follow the same pattern.
        if (dView!=null){
            dView.next();
        }
        if (fView!=null){
            fView.next();
        }
    }
    /**
     * 上一个
     */
    public void jsmethod_prev(final UZModuleContext context) {
        if (dView!=null){
            dView.prev();
        }
        if (fView!=null){
            fView.prev();
        }
    }
    /**
     * 指定index播放
     */
    public void jsmethod_playIndex(final UZModuleContext context) {
        // index defaults to 0, and the same index is applied to both players.
        int index = context.optInt("index",0);
        if (dView!=null){
            dView.playIndex(index);
        }
        if (fView!=null){
            fView.playIndex(index);
        }
    }
    /**
     * 继续播放
     */
    public void jsmethod_start(final UZModuleContext context) {
        if (dView!=null){
            dView.start();
        }
        if (fView!=null){
            fView.start();
        }
    }
    /**
     * 暂停播放
     */
    public void jsmethod_pause(final UZModuleContext context) {
        if (dView!=null){
            dView.pause();
        }
        if (fView!=null){
            fView.pause();
        }
    }
    /**
     * 重新播放
     */
    public void jsmethod_replay(final UZModuleContext context) {
        // The fixed player is told replay(true) and the feed uses its argument-free replay.
        if (dView!=null){
            dView.replay(true);
        }
        if (fView!=null){
            fView.replay();
        }
    }
    /**
     * 显示播放器
     */
    public void jsmethod_showPlay(final UZModuleContext context) {
        // Both players become visible, but only the fixed player resumes. The feed is paused while
        // it is shown.
        if (dView!=null){
            dView.start();
            dView.setVisibility(View.VISIBLE);
        }
        if (fView!=null){
            fView.pause();
            fView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * 隐藏播放器
     */
    public void jsmethod_hidePlay(final UZModuleContext context) {
        // Pausing before setting GONE keeps hidden players from playing on, and a later showPlay
        // restarts only the fixed one.
        if (dView!=null){
            dView.pause();
            dView.setVisibility(View.GONE);
        }
        if (fView!=null){
            fView.pause();
            fView.setVisibility(View.GONE);
        }
    }
    /**
     * 获取视频总长度
     */
    public void jsmethod_duration(final UZModuleContext context) {
        // Each existing player sends its own reply, so the script receives two replies when both
        // exist and none when neither does.
        if (dView!=null){
            long duration = dView.getDuration();
            try {
                JSONObject extra = new JSONObject();
                extra.put("code",0);
                extra.put("duration",duration);
                context.success(extra,true);
            } catch (JSONException e) {
            }
        }
        if (fView!=null){
            long duration = fView.getDuration();
            try {
                JSONObject extra = new JSONObject();
                extra.put("code",0);
                extra.put("duration",duration);
                context.success(extra,true);
            } catch (JSONException e) {
            }
        }
    }
    /**
     * 播放速度
     */
    public void jsmethod_getSpeed(final UZModuleContext context) {
        // Fixed player only. With no fixed player the reply is fail.
        if (dView!=null){
            float speed = dView.getSpeed();
            try {
                JSONObject extra = new JSONObject();
                extra.put("code",0);
                extra.put("speed",speed);
                context.success(extra,true);
            } catch (JSONException e) {
            }
        }else{
            fail(context);
        }
    }
    /**
     * 获取视频信息
     */
    public void jsmethod_getInfo(final UZModuleContext context) {
        // getVideoSize() returns width at index 0 and height at index 1. A 1920x1080 video yields
        // w 1920 and h 1080 alongside duration, position and the current item.
        if (dView!=null){
            int w = dView.getVideoSize()[0];
            int h = dView.getVideoSize()[1];
            long duration = dView.getDuration();
            long position = dView.getCurrentPosition();
            JSONObject item = dView.getCurrentItem();
            try {
                JSONObject extra = new JSONObject();
                extra.put("code",0);
                extra.put("w",w);
                extra.put("h",h);
                extra.put("duration",duration);
                extra.put("position",position);
                extra.put("item",item);
                context.success(extra,true);
            } catch (JSONException e) {
            }
        }
        if (fView!=null){
            int w = fView.getVideoSize()[0];
            int h = fView.getVideoSize()[1];
            long duration = fView.getDuration();
            long position = fView.getCurrentPosition();
            JSONObject item = fView.getCurrentItem();
            try {
                JSONObject extra = new JSONObject();
                extra.put("code",0);
                extra.put("w",w);
                extra.put("h",h);
                extra.put("duration",duration);
                extra.put("position",position);
                extra.put("item",item);
                context.success(extra,true);
            } catch (JSONException e) {
            }
        }
    }
    /**
     * 视频截屏
     */
    public void jsmethod_screenShot(final UZModuleContext context) {
        if (dView!=null){
            Bitmap screenShot = dView.doScreenShot();
            try {
                // The frame is encoded to base64 by ModuleUtil. A JSONException or IOException
                // suppresses that player's reply entirely.
                String base64 = ModuleUtil.base64String(screenShot);
                JSONObject extra = new JSONObject();
                extra.put("code",0);
                extra.put("base64",base64);
                context.success(extra,true);
            } catch (JSONException | IOException e) {
            }
        }
        if (fView!=null){
            Bitmap screenShot = fView.doScreenShot();
            try {
                String base64 = ModuleUtil.base64String(screenShot);
                JSONObject extra = new JSONObject();
                extra.put("code",0);
                extra.put("base64",base64);
                context.success(extra,true);
            } catch (JSONException | IOException e) {
            }
        }
    }
    /**
     * 播放进度
     */
    public void jsmethod_position(final UZModuleContext context) {
        // Each existing player replies separately with its own current position.
        if (dView!=null){
            long position = dView.getCurrentPosition();
            try {
                JSONObject extra = new JSONObject();
                extra.put("code",0);
                extra.put("position",position);
                context.success(extra,true);
            } catch (JSONException e) {
            }
        }
        if (fView!=null){
            long position = fView.getCurrentPosition();
            try {
                JSONObject extra = new JSONObject();
                extra.put("code",0);
                extra.put("position",position);
                context.success(extra,true);
            } catch (JSONException e) {
            }
        }
    }
    /**
     * seek到指定位置
     */
    public void jsmethod_seekTo(final UZModuleContext context) {
        // The same position, defaulting to 0, goes to every local player. When a remote player
        // exists it is sent to the current device as well.
        if (dView!=null){
            long  position = context.optLong("position", 0);
            dView.seekTo(position);
        }
        if (fView!=null){
            long  position = context.optLong("position", 0);
            fView.seekTo(position);
        }

        if (mRemotePlayer != null){
            long  position = context.optLong("position", 0);
            // The long is narrowed to int for the remote call, so values above Integer.MAX_VALUE
            // wrap.
            mRemotePlayer.seekTo(mCurDevice,(int) position);
        }
    }
    /**
     * 删除播放器View
     */
    public void jsmethod_remove(final UZModuleContext context) {
        // The fixed player is released and the feed stopped. Both are detached and nulled so later
        // calls see no player. No reply is sent.
        if (dView!=null){
            dView.release();
            removeViewFromCurWindow(dView);
            dView = null;
        }
        if (fView!=null){
            fView.stop();
            removeViewFromCurWindow(fView);
            fView = null;
        }
    }
    /**
     * 是否是全屏
     */
    public void jsmethod_isFull(final UZModuleContext context) {
        // The two players expose the state under different methods, isFullScreen and isFull, but
        // the reply key is "isFull" for both.
        if (dView!=null){
            try {
                JSONObject extra = new JSONObject();
                extra.put("code",0);
                extra.put("isFull",dView.isFullScreen());
                context.success(extra,true);
            } catch (JSONException e) {
            }
        }
        if (fView!=null){
            try {
                JSONObject extra = new JSONObject();
                extra.put("code",0);
                extra.put("isFull",fView.isFull());
                context.success(extra,true);
            } catch (JSONException e) {
            }
        }
    }
    /**
     * 调整音量
     */
    public void jsmethod_setVolume(final UZModuleContext context) {
        // volume is read as a long and defaults to 0. The fixed player gets it for both channels,
        // and the feed gets it once.
        long volume = context.optLong("volume",0);
        if (dView!=null){
            dView.setVolume(volume,volume);
        }
        if (fView!=null){
            fView.setVolume(volume);
        }
    }
    /**
     * 播放器静音
     */
    public void jsmethod_setMuted(final UZModuleContext context) {
        // isMute defaults to false, so calling without the key unmutes.
        boolean isMute = context.optBoolean("isMute",false);
        if (dView!=null){
            dView.setMute(isMute);
        }
        if (fView!=null){
            fView.setMuted(isMute);
        }
    }
    /**
     * 播放速度
     */
    public void jsmethod_setSpeed(final UZModuleContext context) {
        // speed defaults to 1 and is narrowed to float for both players.
        double  speed = context.optDouble("speed",1);
        if (dView!=null){
            dView.setSpeed((float) speed);
        }
        if (fView!=null){
            fView.setSpeed((float) speed);
        }
    }
    /**
     * 退出全屏
     */
    public void jsmethod_exitFullScreen(final UZModuleContext context) {
        // The fixed player's enterFullScreen toggles, so it is called only while full.
        if (dView!=null && dView.isFullScreen()){
            dView.enterFullScreen();
        }
        // The feed has a dedicated stopFullScreen, so it is called without any state check.
        if (fView!=null){
            fView.stopFullScreen();
        }
    }
    /**
     * 全屏
     */
    public void jsmethod_enterFullScreen(final UZModuleContext context) {
        // The negated check mirrors exitFullScreen, so calling enterFullScreen twice leaves the
        // fixed player full instead of toggling it back.
        if (dView!=null && !dView.isFullScreen()){
            dView.enterFullScreen();
        }
        if (fView!=null){
            fView.startFullScreen();
        }
    }
    /**
     * 是否锁屏
     */
    public void jsmethod_isLock(final UZModuleContext context) {
        // Fixed player only. With no fixed player, or on a JSONException, the reply is fail.
        if (dView!=null){
            try {
                JSONObject extra = new JSONObject();
                extra.put("code",0);
                extra.put("isLock",dView.isLock());
                context.success(extra,true);
            } catch (JSONException e) {
                fail(context);
            }
        }else{
            fail(context);
        }
    }
    /**
     * 发送弹幕文字
     */
    public void jsmethod_addDanmaku(final UZModuleContext context) {
        // isSelf defaults to false and text to an empty string. On success no reply is sent; only
        // the missing-player case replies fail.
        if (dView!=null){
            boolean isSelf = context.optBoolean("isSelf",false);
            String text = context.optString("text","");
            dView.addDanmaku(text,isSelf);
        }else{
            fail(context);
        }
    }
    /**
     * 跳过广告
     */
    public void jsmethod_adSkip(final UZModuleContext context) {
        // Fixed player only, and no reply is sent.
        if (dView!=null){
            dView.skip();
        }
    }
    /**
     * 更新广告
     */
    public void jsmethod_adUpdate(final UZModuleContext context) {
        // The whole argument object is passed as the ad data. No reply is sent.
        JSONObject adObject = context.asJSONObject();
        if (dView!=null){
            dView.adUpdate(adObject);
        }
    }
    /***
     * 获取缓存Url
     */
    public void jsmethod_getCacheItem(final UZModuleContext context) {
        String url = context.optString("url","");
        // PreloadManager maps the given URL to the URL that playback should use. The reply is code
        // 0 regardless of whether the URL has been cached.
        String cacheUrl = PreloadManager.getInstance(context()).getPlayUrl(url);
        try {
            JSONObject extra = new JSONObject();
            extra.put("code",0);
            extra.put("cacheUrl",cacheUrl);
            extra.put("text","\u7f13\u5b58\u5730\u5740!");
            context.success(extra,true);
        } catch (JSONException e) {
        }
    }
    /***
     * 开始下载mp4
     */
    public void jsmethod_mp4StartDownload(final UZModuleContext context) {
        String url = context.optString("url","");
        if (!TextUtils.isEmpty(url)) {
            // The current time, cast to int, is used as the preload index. The cast keeps only the
            // low 32 bits, so the index can be negative and does not clash with the 0-based
            // positions used by addCacheDatas.
            PreloadManager.getInstance(context()).addPreloadTask(url,(int)System.currentTimeMillis());
            success(context);
        }else{
            fail(context);
        }
    }
    /***
     * 停止下载mp4
     */
    public void jsmethod_mp4StopDownload(final UZModuleContext context) {
        String url = context.optString("url","");
        if (!TextUtils.isEmpty(url)) {
            // Success means only that removal was requested for a non-empty URL. An empty URL
            // replies fail.
            PreloadManager.getInstance(context()).removePreloadTask(url);
            success(context);
        }else{
            fail(context);
        }
    }
    /***
     * 删除下载的mp4
     */
    public void jsmethod_mp4RemoveDownload(final UZModuleContext context) {
        String url = context.optString("url","");
        if (!TextUtils.isEmpty(url)) {
            // Deletes cached data for the URL through PreloadManager, again replying success for
            // any non-empty URL.
            PreloadManager.getInstance(context()).removeCache(context(),url);
            success(context);
        }else{
            fail(context);
        }
    }
    /***
     * 开始下载hls
     */
    public void jsmethod_hlsStartDownload(final UZModuleContext context) {
        // Downloads are saved under "oxplayer-cache" in the external cache directory. The
        // downloader config is rebuilt on every call.
        String rootDir = context().getExternalCacheDir() + "/oxplayer-cache";
        M3U8DownloaderConfig.build(activity())
                .setSaveDir(rootDir)
                .setDebugMode(true);
        // The local server starts once and is reused, because onDownloadSuccess needs it to build
        // local URLs for every finished task.
        if (m3u8Server == null) {
            m3u8Server = new EncryptM3U8Server();
            m3u8Server.execute();
        }
        String url = context.optString("url","");
        if (!TextUtils.isEmpty(url)) {
            // The listener is set on the shared downloader before each download, with this call's
            // context captured for replies. No immediate reply is sent; the first answer comes
            // from the listener.
            M3U8Downloader.getInstance()
                    .setOnM3U8DownloadListener(
                            new OnM3U8DownloadListener() {
                                @Override
                                public void onDownloadItem(M3U8Task task, long itemFileSize, int totalTs, int curTs) {
                                    super.onDownloadItem(task, itemFileSize, totalTs, curTs);
                                }
                                @Override
                                public void onDownloadSuccess(M3U8Task task) {
                                    super.onDownloadSuccess(task);
                                    try {
                                        // The downloaded playlist's path is turned into a local
                                        // http URL by the server and returned as localUrl
                                        // alongside the original URL.
                                        String m3u8Path = M3U8Downloader.getInstance().getM3U8Path(task.getUrl());
                                        String localPath = m3u8Server.createLocalHttpUrl(m3u8Path);
                                        JSONObject extra = new JSONObject();
                                        // Code 1 means finished, code 0 progress and code -1 a
                                        // failed download. All use success(...,false) so the JS
                                        // callback stays registered for other tasks' events.
                                        extra.put("code",1);
                                        extra.put("text","\u4e0b\u8f7d\u5b8c\u6210");
                                        extra.put("url",task.getUrl());
                                        extra.put("localUrl",localPath);
                                        context.success(extra,false);
                                    } catch (JSONException e) {
                                    }
                                }
                                @Override
                                public void onDownloadProgress(M3U8Task task) {
                                    super.onDownloadProgress(task);
                                    try {
                                        // The progress value is treated as a fraction, scaled by
                                        // 100 and formatted with two decimals as a string. For
                                        // example 0.4567 becomes "45.67", and 0.05 becomes "5.00"
                                        // because the pattern keeps at least one integer digit.
                                        DecimalFormat decimalFormat=new DecimalFormat("##0.00");
                                        String progress = decimalFormat.format(task.getProgress()* 100f) ;
                                        JSONObject extra = new JSONObject();
                                        extra.put("code",0);
                                        extra.put("progress",progress);
                                        extra.put("url",task.getUrl());
                                        context.success(extra,false);
                                    } catch (JSONException e) {
                                    }
                                }
                                @Override
                                public void onDownloadError(M3U8Task task, Throwable errorMsg) {
                                    super.onDownloadError(task, errorMsg);
                                    try {
                                        JSONObject extra = new JSONObject();
                                        extra.put("code",-1);
                                        extra.put("text","\u5931\u8d25");
                                        extra.put("url",task.getUrl());
                                        context.success(extra,false);
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                    );
            // download is called only for a non-empty URL. An empty URL replies fail and starts
            // nothing.
            M3U8Downloader.getInstance().download(url);

        }else{
            fail(context);
        }
    }
    /***
     * 停止下载hls
     */
    public void jsmethod_hlsStopDownload(final UZModuleContext context) {
        String url = context.optString("url","");
        if (!TextUtils.isEmpty(url)) {
            // Cancels the task for the URL and replies success at once, for any non-empty URL.
            M3U8Downloader.getInstance().cancel(url);
            success(context);
        }else{
            fail(context);
        }
    }
    /***
     * 删除下载的hls
     */
    public void jsmethod_hlsRemoveDownload(final UZModuleContext context) {
        String url = context.optString("url","");
        if (!TextUtils.isEmpty(url)) {
            // The reply waits for the asynchronous delete. onSuccess replies success, onFail and
            // onError reply fail, and onStart sends nothing.
            M3U8Downloader.getInstance().cancelAndDelete(url,
                    new OnDeleteTaskListener() {
                        @Override public void onStart() {}
                        @Override
                        public void onSuccess() {
                            success(context);
                        }
                        @Override
                        public void onFail() {
                            fail(context);
                        }
                        @Override
                        public void onError(Throwable errorMsg) {
                            fail(context);
                        }
                    }
            );
        }else{
            fail(context);
        }
    }
    /**
     * Latest DLNA renderer list, refreshed by each device change. startDlnaPush matches device
     * names against it.
     */
    private List<Device> mMultiData;
    //开始搜索dlna设备
    public void jsmethod_startDlnaSearch(final UZModuleContext context) {
        // The context is kept so that every later device change can report through it. This module
        // is registered as the receiver listener on each call, and onClean unregisters it. No
        // immediate reply is sent.
        dlnalistener = context;
        AllShareProxy mAllShareProxy = AllShareProxy.getInstance(context());
        DMRDeviceBrocastFactory rBrocastFactory = new DMRDeviceBrocastFactory(context());
        rBrocastFactory.registerListener(this);
        mAllShareProxy.startSearch();
    }
    /**
     * Ends the search and replies success unconditionally. dlnalistener is left in place.
     */
    public void jsmethod_stopDlnaSearch(final UZModuleContext context) {
        AllShareProxy mAllShareProxy = AllShareProxy.getInstance(context());
        mAllShareProxy.exitSearch();
        success(context);
    }

    /**
     * A device object and a non-empty url are both required; otherwise the reply is fail. The
     * context is stored first, so push callbacks report through it.
     */
    public void jsmethod_startDlnaPush(final UZModuleContext context) {
        pushlistener = context;
        JSONObject device = context.optJSONObject("device");
        String url = context.optString("url","");
        if ((device != null) && (url.length()>0)) {
            // The remote player is created once and registered with this module as its callback.
            // stopDlnaPush nulls it, so the next push creates a fresh one.
            if (mRemotePlayer == null) {
                mRemotePlayer = new RemotePlayer();
                mRemotePlayer.registerCallback(this);
            }
            String name = device.optString("name","");
            // The device is chosen by friendly name from the last search, and the first match
            // wins. If nothing matches, nothing plays, mCurDevice keeps its previous value and the
            // reply below is still code 0.
            if (mMultiData != null && mMultiData.size() > 0) {
                for (Device d: mMultiData) {
                    if (d.getFriendlyName().equals(name)) {
                        mCurDevice = d;
                        mRemotePlayer.play(d,url);
                        break;
                    }
                }
            }
            // The callback is kept (false) for the push events, codes 2 to 6.
            try {
                JSONObject extra = new JSONObject();
                extra.put("code",0);
                extra.put("text","\u6210\u529f");
                context.success(extra,false);
            } catch (JSONException e) {
            }
        }else{
            fail(context);
        }
    }
    /**
     * Stops playback on the current device, unregisters the callback and drops the player.
     * mCurDevice is kept for any later push.
     */
    public void jsmethod_stopDlnaPush(final UZModuleContext context) {
        if (mRemotePlayer != null && mCurDevice != null) {
            mRemotePlayer.stop(mCurDevice);
            mRemotePlayer.unregisterCallback();
            mRemotePlayer = null;
            success(context);
        }else{
            fail(context);
        }
    }
    /**
     * Requires both a remote player and a current device; otherwise the reply is fail. position
     * defaults to 0.
     */
    public void jsmethod_dlnaSeekTo(final UZModuleContext context) {
        int position = context.optInt("position", 0);
        if (mRemotePlayer != null && mCurDevice != null) {
            mRemotePlayer.seekTo(mCurDevice,position);
            success(context);
        }else{
            fail(context);
        }
    }
    /**
     * Same precondition as dlnaSeekTo: both the remote player and the current device must exist.
     */
    public void jsmethod_dlnaPause(final UZModuleContext context) {
        if (mRemotePlayer != null && mCurDevice != null) {
            mRemotePlayer.pause(mCurDevice);
            success(context);
        }else{
            fail(context);
        }
    }
    /**
     * Calls the one-argument play on the current device, without a URL, under the same
     * precondition.
     */
    public void jsmethod_dlnaPlay(final UZModuleContext context) {
        if (mRemotePlayer != null && mCurDevice != null) {
            mRemotePlayer.play(mCurDevice);
            success(context);
        }else{
            fail(context);
        }
    }
    /**
     * The feed receives the whole option object. The fixed player applies options only when it is
     * an IJK FixzPlayView, and the value is read as a string that defaults to "0".
     */
    public void jsmethod_setOptionValue(final UZModuleContext context) {
        if (fView!=null){
            JSONObject option = context.asJSONObject();
            fView.setOptionValue(option);
        }
        if (dView!=null){
            JSONObject option = context.asJSONObject();
            if (dView instanceof FixzPlayView) {
                String value = option.optString("value","0");
                String key = option.optString("key","");
                int category = option.optInt("category",0);
                FixzPlayView fixzPlayView = (FixzPlayView) dView;
                // category selects the option group: 1 format, 2 codec, 3 sws, 4 player. Any other
                // category, including the default 0, is ignored. No reply is sent.
                if (category == 1) {
                    fixzPlayView.addFormatOption(key,value);
                }else if (category == 2) {
                    fixzPlayView.addCodecOption(key,value);
                }else if (category == 3) {
                    fixzPlayView.addSwsOption(key,value);
                }else if (category == 4) {
                    fixzPlayView.addPlayerOption(key,value);
                }
            }
        }
    }
    public void jsmethod_setOptionIntValue(final UZModuleContext context) {
        if (fView!=null){
            JSONObject option = context.asJSONObject();
            fView.setOptionValue(option);
        }
        if (dView!=null){
            JSONObject option = context.asJSONObject();
            if (dView instanceof FixzPlayView) {
                // Same routing as setOptionValue, but the value is read as a long that defaults to
                // 0, so numeric options reach the overloads that take a number.
                long value = option.optLong("value",0);
                String key = option.optString("key","");
                int category = option.optInt("category",0);
                FixzPlayView fixzPlayView = (FixzPlayView) dView;
                if (category == 1) {
                    fixzPlayView.addFormatOption(key,value);
                }else if (category == 2) {
                    fixzPlayView.addCodecOption(key,value);
                }else if (category == 3) {
                    fixzPlayView.addSwsOption(key,value);
                }else if (category == 4) {
                    fixzPlayView.addPlayerOption(key,value);
                }
            }
        }
    }
    public void jsmethod_setScreenScaleType(final UZModuleContext context) {
        // scaleType defaults to 0, which the fixed player ignores.
        int  scaleType = context.optInt("scaleType", 0);
        if (fView!=null){
            fView.setScaleType(scaleType);
        }
        if (dView!=null){
            // The script's scaleType values 1, 2 and 3 map to the default, center-crop and
            // match-parent scales. Any other value, including the default 0, leaves the current
            // scale unchanged. fView gets the raw value instead.
            if (scaleType == 1) {
                dView.setScreenScaleType(VideoView.SCREEN_SCALE_DEFAULT);
            }else if (scaleType == 2) {
                dView.setScreenScaleType(VideoView.SCREEN_SCALE_CENTER_CROP);
            }else if (scaleType == 3) {
                dView.setScreenScaleType(VideoView.SCREEN_SCALE_MATCH_PARENT);
            }
        }
    }
    /**
     * Feed only. A null message is ignored, and the view receives the context so it can reply
     * itself.
     */
    public void jsmethod_sendLiveMessage(final UZModuleContext context) {
        if (fView != null) {
            JSONObject message = context.asJSONObject();
            if (message != null) {
                fView.sendLiveMessage(message,context);
            }
        }
    }
    /**
     * This and the next two methods open the fixed player's select, DLNA and speed panels. They do
     * nothing when there is no fixed player and send no reply.
     */
    public void jsmethod_showSelectView(final UZModuleContext context) {
        if (dView != null) {
            dView.showSelectView();
        }
    }
    public void jsmethod_showDlnaView(final UZModuleContext context) {
        if (dView != null) {
            dView.showDlnaView();
        }
    }
    public void jsmethod_showSpeedView(final UZModuleContext context) {
        if (dView != null) {
            dView.showSpeedView();
        }
    }
    /**
     * Device chosen by the last successful name match in startDlnaPush. Every DLNA control and the
     * remote branch of seekTo act on it.
     */
    private Device mCurDevice;
    /**
     * Created by the first push and nulled by stopDlnaPush. seekTo uses its presence to decide
     * whether to forward the seek to the remote device.
     */
    private RemotePlayer mRemotePlayer;

    /**
     * Progress, duration and transport-state results from the remote player are received but not
     * forwarded to the script.
     */
    @Override
    public void onGetProgressComplete(boolean success, int currentDuration) {

    }
    @Override
    public void onDMRDeviceChange(boolean isSelDeviceChange) {
        // The full device list is fetched again on every change. An empty or null list sends
        // nothing, so the script never receives an empty device list.
        mMultiData = AllShareProxy.getInstance(context()).getmDeviceOperator().getDMRDeviceList();
        if (mMultiData != null && mMultiData.size() > 0) {
            if (dlnalistener != null) {
                try {
                    JSONArray jsonArray = new JSONArray();
                    // Each device is reported as {name, uuid}. The names reported here are what
                    // startDlnaPush later matches against.
                    for (Device device : mMultiData) {
                        JSONObject item = new JSONObject();
                        item.put("name",device.getFriendlyName());
                        item.put("uuid",device.getUUID());
                        jsonArray.put(item);
                    }
                    JSONObject extra = new JSONObject();
                    extra.put("devices",jsonArray);
                    extra.put("code",0);
                    dlnalistener.success(extra,false);
                } catch (JSONException e) {
                }
            }
        }
    }
    @Override
    public void onGetDurationComplete(boolean success, int totalDuration) {
    }
    @Override
    public void onGetTransportComplete(boolean success, int state) {

    }

    /**
     * Each push result reaches the script only when a push has been started, because pushlistener
     * is set by startDlnaPush. The codes are seek 6, stop 5, pause 4, play 3 and replay 2, each
     * with the success flag.
     */
    @Override
    public void onSeekComplete(boolean success) {
        if (pushlistener != null) {
            try {
                JSONObject extra = new JSONObject();
                extra.put("text","\u63a8\u5c4f\u8fdb\u5ea6");
                extra.put("success",success);
                extra.put("code",6);
                pushlistener.success(extra,false);
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onStopComplete(boolean success) {
        if (pushlistener != null) {
            try {
                JSONObject extra = new JSONObject();
                extra.put("text","\u505c\u6b62\u63a8\u5c4f");
                extra.put("success",success);
                extra.put("code",5);
                pushlistener.success(extra,false);
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onPauseComplete(boolean success) {
        if (pushlistener != null) {
            try {
                JSONObject extra = new JSONObject();
                extra.put("text","\u6682\u505c\u64ad\u653e");
                extra.put("success",success);
                extra.put("code",4);
                pushlistener.success(extra,false);
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onPlayComplete(boolean success) {
        if (pushlistener != null) {
            try {
                JSONObject extra = new JSONObject();
                extra.put("text","\u64ad\u653e\u5b8c\u6210");
                extra.put("success",success);
                extra.put("code",3);
                pushlistener.success(extra,false);
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onRePlayComplete(boolean success) {
        if (pushlistener != null) {
            try {
                JSONObject extra = new JSONObject();
                extra.put("text","\u91cd\u65b0\u64ad\u653e");
                extra.put("success",success);
                extra.put("code",2);
                pushlistener.success(extra,false);
            } catch (JSONException e) {
            }
        }
    }
    @Override
    public void onClean() {
        // This runs when the page is cleaned up. Both views, the device-change receiver and the
        // local HLS server are released, so none outlives the window.
        if(dView != null) {
            // The fixed player is cleaned and nulled without being removed from the window, unlike
            // remove, which calls removeViewFromCurWindow.
            dView.clean();
            dView = null;
        }

        if(fView != null) {
            fView.stop();
            removeViewFromCurWindow(fView);
            fView = null;
        }
        // The listener is unregistered through a static call, matching the per-instance
        // registerListener in startDlnaSearch.
        DMRDeviceBrocastFactory.unregisterListener(this);
        // The server is stopped and nulled, so a later hlsStartDownload would create and start a
        // new one.
        if (m3u8Server != null) {
            m3u8Server.stop();
            m3u8Server = null;
        }
    }
    /**
     * Standard reply with code 0. Passing true closes the callback, so a context answered this way
     * receives no further events.
     */
    private void success(final UZModuleContext context) {
        try {
            JSONObject extra = new JSONObject();
            extra.put("code",0);
            extra.put("text","\u6210\u529f");
            context.success(extra,true);
        } catch (JSONException e) {
        }
    }
    /**
     * Failures are delivered through the same success channel with code -1, so the script checks
     * the code instead of waiting for an error callback. This reply also closes the callback.
     */
    private void fail(final UZModuleContext context) {
        try {
            JSONObject extra = new JSONObject();
            extra.put("code",-1);
            extra.put("text","\u5931\u8d25");
            context.success(extra,true);
        } catch (JSONException e) {
        }
    }

}
