package com.ox.player.exo.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

/** The surface a player draws into, sized by the screen scale type and the video size. */
public class TextureRenderView extends TextureView implements TextureView.SurfaceTextureListener {
    private AbstractPlayer mPlayer;
    private Surface mSurface;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mScaleType;

    public TextureRenderView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void attachToPlayer(AbstractPlayer player) {
        mPlayer = player;
        // The surface may not exist yet; onSurfaceTextureAvailable hands it to the player once it
        // does.
        if (mSurface != null) {
            player.setSurface(mSurface);
        }
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        requestLayout();
    }

    public void setScaleType(int scaleType) {
        mScaleType = scaleType;
        requestLayout();
    }

    /** The last frame, or null while no surface is available. */
    public Bitmap doScreenShot() {
        return getBitmap();
    }

    public void release() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = measure(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec),
                mVideoWidth, mVideoHeight, mScaleType);
        setMeasuredDimension(size[0], size[1]);
    }

    /**
     * Size of the picture in a box of width x height. 16:9 and 4:3 fit that ratio into the box,
     * 3 fills the box; the others need the video size: 0 fits the video's ratio, 4 keeps the
     * video's own pixels, 5 covers the box (the overflow is cut off by the centred layout).
     */
    static int[] measure(int width, int height, int videoWidth, int videoHeight, int scaleType) {
        if (scaleType == 1) {
            videoWidth = 16;
            videoHeight = 9;
        } else if (scaleType == 2) {
            videoWidth = 4;
            videoHeight = 3;
        }
        // An unknown video size, such as the {0, 0} before the player reports one, fills the box
        // like type 3.
        if (scaleType == 3 || videoWidth <= 0 || videoHeight <= 0) {
            return new int[]{width, height};
        }
        if (scaleType == 4) {
            return new int[]{videoWidth, videoHeight};
        }
        // Compares the two ratios by cross-multiplying in long, with no float rounding or int
        // overflow. Box 1080x1920 and video 1920x1080: 3686400 > 1166400, so the video is wider.
        boolean wider = (long) videoWidth * height > (long) width * videoHeight;
        // Fit shrinks the side the video is narrower in, cover grows it. Box 1000x1000 and 16:9:
        // fit gives 1000x562, cover gives 1777x1000.
        if (wider == (scaleType == 5)) {
            width = (int) ((long) height * videoWidth / videoHeight);
        } else {
            height = (int) ((long) width * videoHeight / videoWidth);
        }
        return new int[]{width, height};
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        if (mPlayer != null) {
            mPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The Surface wraps this texture, so it is released with it.
        release();
        // True lets the TextureView release the SurfaceTexture itself; nothing may draw into it
        // afterwards.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
