/*
 * Binds a list of VideoInfoModel items to full-screen pages in a RecyclerView. Each page shows
 * either an ad view or a video view with a thumbnail and title. When caching is on, binding a
 * non-ad item queues a preload task for its URL and position, and detaching that page removes the
 * task, so preloading follows which pages are attached. The listener and module context from
 * setStyleListener are handed to each video view at bind time, so that call should come before
 * binding. updateAdapter swaps the list and cache flag without notifying the RecyclerView.
 */
package com.dorrobex.module.support.fresh.adapter;

import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrobex.module.support.widget.RecyclerView;
import com.dorrobex.module.tiny.bean.VideoInfoModel;
import com.dorrobex.module.tiny.cache.PreloadManager;
import com.dorrobex.module.tiny.view.FullBaseView;
import com.dorrobex.module.tiny.view.component.FullSlideView;
import com.dorrobex.module.tiny.widget.CoverImageView;
import com.dorrobex.sdk.tinyplayer.R;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;

import org.json.JSONException;

public class SlideFullAdapter extends RecyclerView.Adapter<SlideFullAdapter.ViewHolder> {
    private List<VideoInfoModel> mVideoBeans;
    /**
     * When true, non-ad items are preloaded through PreloadManager on bind and dropped from it on
     * detach.
     */
    private boolean openCache = false;
    private static final String TAG = "SlideFullAdapter";

    public SlideFullAdapter(List<VideoInfoModel> videoBeans, boolean openCache) {
        mVideoBeans = videoBeans;
        this.openCache = openCache;
    }

    /**
     * Only replaces the backing list and cache flag; pages already on screen change only when the
     * RecyclerView rebinds them.
     */
    public void updateAdapter(List<VideoInfoModel> videoBeans, boolean openCache) {
        mVideoBeans = videoBeans;
        this.openCache = openCache;
    }

    /**
     * Both stay null until setStyleListener runs; onBindViewHolder passes them as they are to
     * FullSlideView.setHodeData.
     */
    private FullBaseView.OnActionListener mListener;
    private UZModuleContext mContext;

    public void setStyleListener(FullBaseView.OnActionListener listener, UZModuleContext moduleContext) {
        this.mContext = moduleContext;
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder: ");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_slide_full_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Log.d(TAG, "onBindViewHolder: " + position);
        // Nothing is bound when the list is empty.
        if (mVideoBeans.size() > 0) {
            final VideoInfoModel model = mVideoBeans.get(position);
            // Ads are never preloaded; the URL is queued together with its adapter position.
            if (openCache && !model.isAd()) {
                PreloadManager.getInstance(holder.itemView.getContext()).addPreloadTask(model.getUrl(), position);
            }
            try {
                // Stored so onViewDetachedFromWindow can find the same model later; it is set
                // before the ad/video branch so both kinds keep it current.
                holder.mPosition = position;
                if (model.isAd()) {
                    holder.mTikTokView.setVisibility(View.INVISIBLE);
                    holder.adLayout.setVisibility(View.VISIBLE);
                    // A View can have only one parent, so the ad view is taken out of its last
                    // container (for example an earlier holder) before being added here; addView
                    // would otherwise throw IllegalStateException.
                    View adView = model.getAdView();
                    ViewGroup parent = (ViewGroup) adView.getParent();
                    if (parent != null) {
                        parent.removeView(adView);
                    }
                    // Clears any ad left from a previous binding of this recycled holder.
                    holder.adLayout.removeAllViews();
                    holder.adLayout.addView(adView);
                } else {
                    // Both containers are toggled on every bind because a holder can be recycled
                    // between ad and video items.
                    holder.adLayout.setVisibility(View.INVISIBLE);
                    holder.mTikTokView.setVisibility(View.VISIBLE);
                    holder.mTikTokView.setHodeData(model, mListener, this.mContext);
                    holder.mThumb.setImageUrl(model.getThumb());
                    holder.mTitle.setText(model.getTitle());
                }
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Looks up the model by the position saved at bind time and removes its preload task by
        // URL; ads never had a task, so they are skipped.
        if (openCache) {
            final VideoInfoModel model = mVideoBeans.get(holder.mPosition);
            if (!model.isAd()) {
                PreloadManager.getInstance(holder.itemView.getContext()).removePreloadTask(model.getUrl());
            }
        }
    }


    @Override
    public int getItemCount() {
        return mVideoBeans.size();
    }

    /**
     * Holds one page's views; the title and thumbnail are looked up inside the video view, and the
     * holder stores itself as the item view's tag.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public FullSlideView mTikTokView;
        public FrameLayout mPlayerContainer;
        public CoverImageView mThumb;
        public TextView mTitle;
        /**
         * Adapter position of the most recent bind, read back on detach.
         */
        public int mPosition;
        public RelativeLayout adLayout;

        ViewHolder(View itemView) {
            super(itemView);
            adLayout = itemView.findViewById(R.id.ad_view);
            mTikTokView = itemView.findViewById(R.id.tiktok_View);
            mTitle = mTikTokView.findViewById(R.id.tv_title);
            mThumb = mTikTokView.findViewById(R.id.iv_thumb);
            mPlayerContainer = itemView.findViewById(R.id.container);
            itemView.setTag(this);
        }
    }


}
