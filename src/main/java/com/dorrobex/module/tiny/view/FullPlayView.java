/*
 * A full-screen paged video feed that reuses one IjkVideoView and one SlideFullController, moving
 * the player into whichever page is selected. setData applies the loading indicator, background
 * and player options at once, then reads the video list and flags after a 500 ms post, and has
 * mHandler build the pager 500 ms after that. Page changes, back, side slides and refresh pulls
 * are reported to listener as JSON objects whose "code" field names the event. mCurPos is shared
 * by the page callbacks, startPlay and the navigation methods, and mBeans and mTiktok2Adapter are
 * only assigned during setData's delayed steps.
 */
package com.dorrobex.module.tiny.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dorrobex.module.support.fresh.adapter.SlideFullAdapter;
import com.dorrobex.module.support.fresh.widget.BothSwipeRefresh;
import com.dorrobex.module.support.fresh.widget.SwipyRefreshLayout;
import com.dorrobex.module.support.fresh.widget.SwipyRefreshLayoutDirection;
import com.dorrobex.module.support.widget.RecyclerView;
import com.dorrobex.module.support.widget.ViewPagerLayoutManager;
import com.dorrobex.module.tiny.bean.VideoInfoModel;
import com.dorrobex.module.tiny.cache.PreloadManager;
import com.dorrobex.module.tiny.controller.SlideFullController;
import com.dorrobex.module.tiny.listener.OnViewPagerListener;
import com.dorrobex.module.tiny.util.ModuleUtil;
import com.dorrobex.module.tiny.util.Utils;
import com.dorrobex.module.tiny.widget.CoverImageView;
import com.dorrobex.module.tiny.widget.OXViewSlider;
import com.dorrobex.module.tiny.widget.SmartImageView;
import com.dorrobex.sdk.tinyplayer.R;
import com.ox.player.exo.player.VideoView;
import com.ox.player.ijk.IjkVideoView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with the swipe layout in initViewPager, so top and bottom pulls arrive at
 * onRefresh.
 */
public class FullPlayView extends FullBaseView<IjkVideoView> implements SwipyRefreshLayout.OnRefreshListener {

    /**
     * Each constructor inflates the layout before anything else, because initViewPager and the
     * later findViewById calls look up children of that layout. initViewPager runs before
     * initVideoView, but the two do not depend on each other.
     */
    public FullPlayView(@NonNull Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_slide_full, this, true);
        initViewPager();
        initVideoView();
        top = findViewById(R.id.top_container);
        background = findViewById(R.id.iv_background);
        hongbaoView = findViewById(R.id.vv_hongbao);
        loadingView = findViewById(R.id.loading);
        loadingGifView = findViewById(R.id.load_gif);
    }

    /**
     * Same order of steps as the single-argument constructor.
     */
    public FullPlayView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_slide_full, this, true);
        initViewPager();
        initVideoView();
        top = findViewById(R.id.top_container);
        background = findViewById(R.id.iv_background);
        hongbaoView = findViewById(R.id.vv_hongbao);
        loadingView = findViewById(R.id.loading);
        loadingGifView = findViewById(R.id.load_gif);
    }

    /**
     * Same order of steps as the single-argument constructor.
     */
    public FullPlayView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_slide_full, this, true);
        initViewPager();
        initVideoView();
        top = findViewById(R.id.top_container);
        background = findViewById(R.id.iv_background);
        hongbaoView = findViewById(R.id.vv_hongbao);
        loadingView = findViewById(R.id.loading);
        loadingGifView = findViewById(R.id.load_gif);
    }

    private CoverImageView background;
    private LinearLayout top;
    private ProgressBar loadingView;
    private SmartImageView loadingGifView;
    private BothSwipeRefresh mRefreshLayout;
    /**
     * A RecyclerView that layoutManager pages one item at a time, and each item has a player
     * container for mVideoView.
     */
    private RecyclerView mViewPager;
    private ViewPagerLayoutManager layoutManager;
    private SlideFullController mController;
    private ImageView back;
    /**
     * Stays null unless rightSlide or leftSlide is set when mHandler builds the pager.
     */
    private OXViewSlider slider;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The slider sees every touch before the children do, and when it claims one the pages and
        // the refresh layout never receive it.
        if (slider != null && slider.onTouch(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Only one player and one controller exist for the whole view, and startPlay reattaches them
     * to each page. Looping keeps a page's video repeating until the user moves on.
     */
    private void initVideoView() {
        mVideoView = new IjkVideoView(getContext());
        mVideoView.setLooping(true);
        mVideoView.setEnableAccurateSeek(true);
        mVideoView.setScreenScaleType(VideoView.SCREEN_SCALE_DEFAULT);
        mController = new SlideFullController(getContext());
        mVideoView.setVideoController(mController);
    }

    /**
     * 设置播放loading
     *
     * @param loadGif gif图路径
     */
    @Override
    public void setLoadGif(String loadGif) {
        super.setLoadGif(loadGif);
        // A null or empty path falls back to the plain ProgressBar. Both indicators are hidden
        // once mHandler has built the pager.
        if (loadGif != null && loadGif.length() > 0) {
            loadingGifView.setImageUrl(loadGif);
            loadingGifView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setData(UZModuleContext uzContext, boolean isLive) {
        super.setData(uzContext, isLive);
        // The gif is set first so a loading indicator shows during the one-second delay before the
        // list appears.
        String loadGif = uzContext.optString("loadGif", "");
        boolean showShade = mContext.optBoolean("showShade", true);
        setLoadGif(loadGif);
        backgroundColor = uzContext.optString("backgroundColor", "#000000");
        // Only values beginning with "#" are passed to Color.parseColor; anything else, and a
        // "#" value that it cannot parse, becomes black.
        if (!backgroundColor.startsWith("#")) {
            backgroundColor = "#000000";
        }
        backgroundHolder = uzContext.optString("backgroundHolder", "");

        try {
            setBackgroundColor(Color.parseColor(backgroundColor));
        } catch (IllegalArgumentException e) {
            setBackgroundColor(Color.BLACK);
        }
        // Only paths that begin with "widget" are resolved to a local file. If no bitmap loads,
        // the background colour set above stays in place.
        if (backgroundHolder.startsWith("widget")) {
            String realPath = uzContext.makeRealPath(backgroundHolder);
            Bitmap bitmap = UZUtility.getLocalImage(realPath);
            if (bitmap != null) {
                background.setMyBackgroundImage(bitmap);
            }
        }

        // With showShade false the top container is made invisible but keeps its space in the
        // layout.
        if (!showShade) {
            top.setVisibility(INVISIBLE);
        }
        // Each entry goes to setOptionValue, and the int entries below go to setOptionIntValue, so
        // the options reach mVideoView before any page starts it. An entry that is not a JSON
        // object throws and is skipped.
        JSONArray optionValues = uzContext.optJSONArray("optionValues");
        if (optionValues != null && optionValues.length() > 0) {
            for (int i = 0; i < optionValues.length(); i++) {
                try {
                    JSONObject optionValue = optionValues.getJSONObject(i);
                    setOptionValue(optionValue);
                } catch (JSONException e) {

                }
            }
        }
        JSONArray optionIntValues = uzContext.optJSONArray("optionIntValues");
        if (optionIntValues != null && optionIntValues.length() > 0) {
            for (int i = 0; i < optionIntValues.length(); i++) {
                try {
                    JSONObject optionIntValue = optionIntValues.getJSONObject(i);
                    setOptionIntValue(optionIntValue);
                } catch (JSONException e) {

                }
            }
        }
        // Two waits run one after the other: this post reads the list and flags after 500 ms, then
        // message 0 builds the pager after another 500 ms. The pager therefore appears about one
        // second after setData.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isLive) {
                    // isLive chooses which ModuleUtil parser turns the module context into mBeans.
                    mBeans = ModuleUtil.getzbList(uzContext);
                } else {
                    mBeans = ModuleUtil.getdbList(uzContext);
                }
                // When "index" is missing, playback starts at the first item.
                mCurPos = uzContext.optInt("index", 0);
                mShowBack = uzContext.optBoolean("showBack", true);
                openCache = uzContext.optBoolean("openCache", false);
                rightSlide = uzContext.optBoolean("rightSlide", false);
                leftSlide = uzContext.optBoolean("leftSlide", false);
                freshUp = uzContext.optBoolean("freshUp", false);
                freshDown = uzContext.optBoolean("freshDown", false);
                mHandler.sendEmptyMessageDelayed(0, 500);
            }
        }, 500);
    }

    /**
     * The no-argument Handler uses the Looper of the thread that creates the view, so the pager is
     * built on that thread. Only message 0 is handled.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Components are added before the adapter is set, with failed entries skipped
                    // one by one.
                    final JSONArray components = mContext.optJSONArray("components");
                    if (components != null && components.length() > 0) {
                        for (int i = 0; i < components.length(); i++) {
                            try {
                                final JSONObject component = components.getJSONObject(i);//获取到一个一个对象
                                addComponent(component,mContext);
                            } catch (JSONException e) {
                            }
                        }
                    }
                    mTiktok2Adapter = new SlideFullAdapter(mBeans,openCache);
                    // 1 为竖向滑动，0 为横向滑动
                    if (slideType == 0) {
                        layoutManager = new ViewPagerLayoutManager(getContext(), 1);
                    } else {
                        layoutManager = new ViewPagerLayoutManager(getContext(), 0);
                    }
                    mViewPager.setLayoutManager(layoutManager);
                    mViewPager.setAdapter(mTiktok2Adapter);
                    mViewPager.setOverScrollMode(OVER_SCROLL_NEVER);//屏蔽拖动到边界的光效
                    // onInitComplete plays mCurPos once the first layout is ready. onPageRelease
                    // stops the player only when the page leaving the screen is the one that is
                    // playing.
                    layoutManager.setOnViewPagerListener(new OnViewPagerListener() {

                        @Override
                        public void onInitComplete() {
                            startPlay(mCurPos);
                        }

                        @Override
                        public void onPageRelease(boolean isNext, int position) {
                            if (mCurPos == position) {
                                mVideoView.release();
                            }
                        }

                        @Override
                        public void onPageSelected(int position, boolean isBottom) {
                            // Both early returns skip a page that is already playing and a
                            // position past the end of mBeans.
                            if (mCurPos == position) return; // 判断是否当前已经播放的位置，是的话直接跳过。 不是的话那么执行播放代码
                            if (position > mBeans.size() - 1) {
                                return;
                            }
                            startPlay(position);
                            // Code 4 is sent after playback of the last item has started, for
                            // example at position 9 of a 10-item list.
                            if (position == mBeans.size() - 1) {
                                // 滑动到最后一个视频
                                if (listener != null) {
                                    try {
                                        JSONObject s = new JSONObject();
                                        s.put("code", 4);
                                        s.put("text", "滑动到最后一个视频");
                                        listener.onClick(s);
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        }
                    });

                    if (mShowBack) {
                        back.setVisibility(VISIBLE);
                    }

                    // freshDown maps to TOP and freshUp maps to BOTTOM. With neither flag set the
                    // whole refresh layout is disabled instead of being given a direction.
                    if (freshDown && freshUp) {
                        mRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
                    } else if (freshDown && !freshUp) {
                        mRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
                    } else if (!freshDown && freshUp) {
                        mRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                    } else {
                        mRefreshLayout.setEnabled(false);
                    }

                    // Without a side slide, slider stays null and dispatchTouchEvent passes every
                    // touch straight through.
                    if (rightSlide||leftSlide) {
                        slider = new OXViewSlider(FullPlayView.this, rightSlide, leftSlide);
                        slider.setOnSliderListener(new OXViewSlider.OnSliderListener() {
                            @Override
                            public void onComplete() {
                                if (listener != null) {
                                    try {
                                        // The player is released before code 1 is reported, and
                                        // only when a listener exists.
                                        mVideoView.release();
                                        JSONObject s = new JSONObject();
                                        s.put("code", 1);
                                        s.put("text", "滑动事件");
                                        listener.onClick(s);
                                    } catch (JSONException e) {
                                    }
                                }
                            }

                            @Override
                            public void onSliding(float x,int state,int type) {
                                // The slider's type value is sent as the event code, together with
                                // its state and the horizontal offset x.
                                if (listener != null) {
                                    try {
                                        JSONObject s = new JSONObject();
                                        s.put("code", type);
                                        s.put("state", state);
                                        s.put("x", x);
                                        listener.onClick(s);
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        });
                    }
                    mTiktok2Adapter.setStyleListener(listener,mContext);
                    mTiktok2Adapter.notifyDataSetChanged();
                    // The list starts at item 0, so a scroll is only needed for a later start
                    // index. For index 0 the onInitComplete callback starts playback on its own.
                    if (mCurPos > 0) {
                        mViewPager.scrollToPosition(mCurPos);
                    }
                    loadingView.setVisibility(View.INVISIBLE);
                    loadingGifView.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };

    private void initViewPager() {
        // The back icon only reports code 0 and does not close or release anything here.
        back = findViewById(R.id.vv_back_icon);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    try {
                        JSONObject s = new JSONObject();
                        s.put("code", 0);
                        s.put("text", "返回事件");
                        listener.onClick(s);
                    } catch (JSONException e) {
                    }
                }
            }
        });
        mRefreshLayout = findViewById(R.id.layout_swipe_refresh);
        // The swipe layout calls onRefresh for pulls in the directions set by mHandler.
        mRefreshLayout.setProgressViewOffset(true);
        mRefreshLayout.setOnRefreshListener(this);
        mViewPager = findViewById(R.id.vvp);
    }

    /**
     * Code 5 with the index, vid and userInfo is reported first, before the code checks whether
     * the page is attached. The attached children are then searched for the holder whose mPosition
     * matches. For example, with items 2 and 3 on screen, a call for position 3 uses the second
     * child. If no attached child matches, nothing plays and mCurPos keeps its old value.
     */
    private void startPlay(int position) {
        if (listener != null) {
            try {
                VideoInfoModel videoInfoModel = mBeans.get(position);
                JSONObject s = new JSONObject();
                s.put("code", 5);
                s.put("index", position);
                s.put("vid",videoInfoModel.getVid());
                s.put("userInfo", videoInfoModel.getUserInfo());
                listener.onClick(s);
            } catch (JSONException e) {
            }
        }
        int count = mViewPager.getChildCount();
        for (int i = 0; i < count; i++) {
            View itemView = mViewPager.getChildAt(i);
            // Every attached child must carry its SlideFullAdapter.ViewHolder as its tag.
            SlideFullAdapter.ViewHolder viewHolder = (SlideFullAdapter.ViewHolder) itemView.getTag();
            if (viewHolder.mPosition != position) continue;
            // The shared player is released and detached from its old page first, since a view can
            // have only one parent before it is added to the new container.
            mVideoView.release();
            Utils.removeViewFromParent(mVideoView);
            VideoInfoModel videoBean = mBeans.get(position);
            if (!videoBean.isAd()) {
                //普通视频
                String playUrl = videoBean.getUrl();
                // With openCache the URL is passed through PreloadManager, and the player opens
                // the proxy address it returns instead of the original URL.
                if (openCache) {
                    PreloadManager preloadManager = PreloadManager.getInstance(getContext());
                    String proxyUrl = preloadManager.getPlayUrl(playUrl);
                    mVideoView.setUrl(proxyUrl);
                } else {
                    mVideoView.setUrl(playUrl);
                }
                currentSlideFullView = viewHolder.mTikTokView;
                viewHolder.mTikTokView.hideProgress(videoBean.isLive());
                mController.addControlComponent(viewHolder.mTikTokView, true);
                // Index 0 puts the video under the page's other children, so the controls drawn by
                // mTikTokView stay on top.
                viewHolder.mPlayerContainer.addView(mVideoView, 0);
                mVideoView.start();
            } else {
                //广告
                currentSlideFullView = viewHolder.mTikTokView;
                viewHolder.mTikTokView.hideProgress(videoBean.isLive());
                mController.addControlComponent(viewHolder.mTikTokView, true);
                viewHolder.mPlayerContainer.addView(mVideoView, 0);
            }
            // mCurPos changes only after a matching page was found and set up.
            mCurPos = position;
            break;
        }
    }

    /**
     * The overrides from start to stop only delegate to FullBaseView.
     */
    @Override
    public void start() {
        super.start();
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void replay() {
        super.replay();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void next() {
        super.next();
        // At the last index nothing changes. Otherwise mCurPos moves forward by one, for example
        // from 4 to 5, before the scroll.
        if (mCurPos < mBeans.size() - 1) {
            mCurPos += 1;
            mViewPager.scrollToPosition(mCurPos);
        }
    }

    @Override
    public void prev() {
        super.prev();
        // At index 0 nothing changes, which matches the bound used in next.
        if (mCurPos > 0) {
            mCurPos -= 1;
            mViewPager.scrollToPosition(mCurPos);
        }
    }

    @Override
    public void playIndex(int index) {
        super.prev();
        // Indices past the end of mBeans are ignored. For a valid index, mCurPos is set and the
        // pager scrolls there.
        if (index > mBeans.size() - 1) {
            return;
        }
        mCurPos = index;
        mViewPager.scrollToPosition(mCurPos);
    }

    @Override
    public void insertDataBefore(List<VideoInfoModel> beans, int index) {
        // A null or empty list is ignored. The new items are inserted in front, so every existing
        // item moves back by beans.size(): with 3 inserted, the old item 2 is now at 5. The caller
        // therefore passes the position to show in the combined list.
        if (beans != null && beans.size() > 0) {
            mBeans.addAll(0, beans);
            mTiktok2Adapter.updateAdapter(mBeans, openCache);
            mCurPos = index;
            mTiktok2Adapter.notifyDataSetChanged();
            mViewPager.scrollToPosition(mCurPos);
        }
    }

    /**
     * 刷新回调
     *
     * @param direction 方向
     */
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // A TOP pull reports code 14. Any other direction, which is a bottom pull here, reports
        // code 15.
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            if (listener != null) {
                try {
                    JSONObject s = new JSONObject();
                    s.put("code", 14);
                    s.put("text", "下拉");
                    listener.onClick(s);
                } catch (JSONException e) {
                }
            }
        } else {
            if (listener != null) {
                try {
                    JSONObject s = new JSONObject();
                    s.put("code", 15);
                    s.put("text", "上拉");
                    listener.onClick(s);
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * 结束刷新
     */
    @Override
    public void stopFresh() {
        // Hides the spinner after either pull. The caller is expected to call this once loading
        // has finished.
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * 传递String 类型设置播放器参数
     *
     * @param param golbal 配置参数
     */
    @Override
    public void setOptionValue(JSONObject param) {
        if (mVideoView != null) {
            // Category 1 sets a format option, 2 a codec option, 3 an sws option and 4 a player
            // option. A missing or other category adds nothing, and a missing value is sent as
            // "0".
            String value = param.optString("value", "0");
            String key = param.optString("key", "");
            int category = param.optInt("category", 0);
            if (category == 1) {
                mVideoView.addFormatOption(key, value);
            } else if (category == 2) {
                mVideoView.addCodecOption(key, value);
            } else if (category == 3) {
                mVideoView.addSwsOption(key, value);
            } else if (category == 4) {
                mVideoView.addPlayerOption(key, value);
            }
        }
    }

    /**
     * 传递long 类型设置播放器参数
     *
     * @param param golbal 配置参数
     */
    @Override
    public void setOptionIntValue(JSONObject param) {
        if (mVideoView != null) {
            // Same routing by category as setOptionValue, but the value is read as a long that
            // defaults to 0.
            long value = param.optLong("value", 0);
            String key = param.optString("key", "");
            int category = param.optInt("category", 0);
            if (category == 1) {
                mVideoView.addFormatOption(key, value);
            } else if (category == 2) {
                mVideoView.addCodecOption(key, value);
            } else if (category == 3) {
                mVideoView.addSwsOption(key, value);
            } else if (category == 4) {
                mVideoView.addPlayerOption(key, value);
            }
        }
    }

    @Override
    public void setScaleType(int type) {
        if (mVideoView != null) {
            // Public type 1, 2 and 3 map to the default, center-crop and match-parent scales;
            // other values leave the current scale unchanged.
            if (type == 1) {
                mVideoView.setScreenScaleType(VideoView.SCREEN_SCALE_DEFAULT);
            } else if (type == 2) {
                mVideoView.setScreenScaleType(VideoView.SCREEN_SCALE_CENTER_CROP);
            } else if (type == 3) {
                mVideoView.setScreenScaleType(VideoView.SCREEN_SCALE_MATCH_PARENT);
            }
        }
    }
}
