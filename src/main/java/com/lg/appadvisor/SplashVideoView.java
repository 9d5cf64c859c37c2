/*
 * Plays a video from a URI on a SurfaceView, creating a MediaPlayer only once both a URI and a
 * surface exist. Whichever of setVideoURI or surfaceCreated comes last opens the video, and
 * surfaceDestroyed releases the player. Calls to start and seekTo made before preparation are
 * stored and replayed by the prepared callback. Internal player listeners update state and then
 * forward to listeners set by the caller. onMeasure sizes the view from the video dimensions
 * reported by the player.
 */
package com.lg.appadvisor;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class SplashVideoView extends SurfaceView {
	private String TAG = "SplashVideoView";
	private Context mContext;
	private Uri mUri;
	/**
	 * Zero means no pending seek, so a request to seek to 0 before preparation is not replayed.
	 */
	private int mSeekWhenPrepared;  // recording the seek position while preparing

    private SurfaceHolder mSurfaceHolder = null;
    private MediaPlayer mMediaPlayer = null;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Set when playback ends and cleared by start, so surfaceChanged does not restart a finished
     * video.
     */
    private boolean mIsPlaybackCompleted;
    /**
     * True only after onPrepared, and reset by openVideo; every call into the player is gated on
     * it.
     */
    private boolean mIsPrepared;
    /**
     * Cached duration in milliseconds, with -1 meaning not yet known.
     */
    private int mDuration;
    /**
     * Pending start request, applied and cleared in onPrepared.
     */
    private boolean mStartWhenPrepared;
    
    /**
     * Caller listeners; each may be null and is checked before forwarding.
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    
    /**
     * Zero dimensions are skipped, so the surface buffer keeps its previous size until real
     * dimensions arrive.
     */
    MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener =
        new MediaPlayer.OnVideoSizeChangedListener() {
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            	Log.v(TAG, "onVideoSizeChanged called");
                mVideoWidth = mp.getVideoWidth();
                mVideoHeight = mp.getVideoHeight();
                if (mVideoWidth != 0 && mVideoHeight != 0) {
                    getHolder().setFixedSize(mVideoWidth, mVideoHeight);
                }
            }
        };

    /**
     * The caller's listener runs before the pending seek and start are applied, so it sees the
     * player at its initial position.
     */
    MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
        	Log.v(TAG, "onPrepared called");
            mIsPrepared = true;
            
            if (mOnPreparedListener != null) {
            	mOnPreparedListener.onPrepared(mMediaPlayer);
            }
            
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            
            if (mVideoWidth != 0 && mVideoHeight != 0) {
                    getHolder().setFixedSize(mVideoWidth, mVideoHeight);
            }
            
            if (mSeekWhenPrepared != 0) {
                mMediaPlayer.seekTo(mSeekWhenPrepared);
                mSeekWhenPrepared = 0;
            }
            if (mStartWhenPrepared) {
                start();
                mStartWhenPrepared = false;
            }
        }
    };
    
    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
        	Log.v(TAG, "onCompletion called");
            mIsPlaybackCompleted = true;
            if (mOnCompletionListener != null) {
            	mOnCompletionListener.onCompletion(mMediaPlayer);
            }
        }
    };
    
    /**
     * Returning true tells MediaPlayer the error is handled, so it does not go on to call the
     * completion listener.
     */
    private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
        	Log.v(TAG, "onError called (" + framework_err + ", " + impl_err + ")");
        	if (mOnErrorListener != null) {
        		mOnErrorListener.onError(mMediaPlayer, framework_err, impl_err);
        	}
            return true;
        }
    };

    /**
     * Links the player's lifetime to the surface: a player cannot be given a display until the
     * surface exists.
     */
    SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
        	Log.v(TAG, "surfaceCreated called");
            mSurfaceHolder = holder;
            openVideo();
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        	Log.v(TAG, "surfaceChanged called");
            // Resumes only when the surface already has the video's size, which holds after
            // setFixedSize has been applied.
            if (mMediaPlayer != null && mIsPrepared && mVideoWidth == w && mVideoHeight == h) {
                if (mSeekWhenPrepared != 0) {
                    mMediaPlayer.seekTo(mSeekWhenPrepared);
                    mSeekWhenPrepared = 0;
                }
                if(!mIsPlaybackCompleted) start();
            }
        }

        // The player is released here and rebuilt by openVideo on the next surfaceCreated.
        public void surfaceDestroyed(SurfaceHolder holder) {
        	Log.v(TAG, "surfaceDestroyed called");
            mSurfaceHolder = null;
            release();
        }
    };

    public SplashVideoView(Context context) {
        super(context);
        initSplashVideoView(context);
		Log.v(TAG, "Constructor called");

    }

    public SplashVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSplashVideoView(context);
		Log.v(TAG, "Constructor called with attrs and defStyle");

    }

    public SplashVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initSplashVideoView(context);
		Log.v(TAG, "Constructor called with attrs");

    }

    private void initSplashVideoView(Context context) {
        mContext = context;
        mVideoWidth = 0;
        mVideoHeight = 0;
        getHolder().addCallback(mSHCallback);
        // Push-buffer surfaces let the MediaPlayer feed frames directly.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Clears any pending seek or start from an earlier video. If no surface exists yet,
     * surfaceCreated opens the video later.
     */
    public void setVideoURI(Uri uri) {
    	Log.v(TAG, "setVideoURI called");
        mUri = uri;
        mStartWhenPrepared = false;
        mSeekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    
	/**
	 * Both sides are scaled by one factor taken from either the height or the width ratio, chosen
	 * by comparing cross products of the video and spec sizes, so the video's aspect ratio is
	 * kept. When a spec size is 0, the factor stays 1.0 and the native video size is used.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Scale the video to the largest size that fits while keeping its aspect ratio
		if (mVideoWidth != 0 && mVideoHeight != 0) {
		
			int width = MeasureSpec.getSize(widthMeasureSpec);
		    int height = MeasureSpec.getSize(heightMeasureSpec);
		    float xyScaleFactor = 1.0f;
		    
		    if(width > 0 && height > 0) {
		      if(mVideoWidth*height > mVideoHeight*width)
		    	  xyScaleFactor = (float)height / (float)mVideoHeight; //Calc Y axis scale
		      else
		    	  xyScaleFactor = (float)width / (float)mVideoWidth; //Calc X axis scale
		    }
		    
		    int scaledWidth  = (int)(mVideoWidth * xyScaleFactor);
		    int scaledHeight = (int)(mVideoHeight * xyScaleFactor);
		    
		    setMeasuredDimension(scaledWidth, scaledHeight);
		  
		} else {//video dimensions not known yet, use the default measuring

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

    /**
     * Does nothing until both mUri and mSurfaceHolder are set. Any previous player is released
     * first, so only one player is alive at a time.
     */
    private void openVideo() {
    	Log.v(TAG, "openVideo called");
        if (mUri == null || mSurfaceHolder == null) {
            return;
        }
        try {
    		Log.v(TAG, "creating MediaPlayer");
            release();
            // Resets the duration cache and the prepared flag for the new player.
            mDuration = -1;
            mIsPrepared = false;
            
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            
            mMediaPlayer.setDataSource(mContext, mUri);
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            // Returns at once; mPreparedListener fires later, when playback can begin.
            mMediaPlayer.prepareAsync();

        } catch (IOException ex) {
            Log.w(TAG, "Unable to open content: " + mUri, ex);
            release();
            // release has already nulled mMediaPlayer, so the caller's error listener receives a
            // null player here.
            mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "Unable to open content: " + mUri, ex);
            release();
            mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    /**
     * When the player is not prepared, the request is remembered and carried out by onPrepared.
     */
    public void start() {
        mIsPlaybackCompleted = false;
    	if (mMediaPlayer != null && mIsPrepared) {
    		mMediaPlayer.start();
            mStartWhenPrepared = false;

        } else {
            mStartWhenPrepared = true;
    	}
    }

    public void pause() {
    	if (mMediaPlayer != null && mIsPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        // Also cancels any start still waiting for preparation.
        mStartWhenPrepared = false;
    }

    /**
     * Nulling the field makes every null check in this class skip the player afterwards.
     */
    public void release() {
    	Log.v(TAG, "release called");
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public boolean isPrepared() {
        return mIsPrepared;
    }

    public boolean isPlaying() {
        // Reports false whenever there is no prepared player.
        return mMediaPlayer != null && mIsPrepared ? mMediaPlayer.isPlaying() : false;
    }

    /**
     * Before preparation, only the most recent seek position is kept.
     */
    public void seekTo(int msec) {
    	if (mMediaPlayer != null && mIsPrepared) {
            mMediaPlayer.seekTo(msec);
        } else {
            mSeekWhenPrepared = msec;
    	}
    }

    /**
     * Queries the player once and caches the result when it is positive. Without a prepared player
     * the result is -1.
     */
    public int getDuration() {
        if (mMediaPlayer != null && mIsPrepared) {
            if (mDuration > 0) {
                return mDuration;
            }
            mDuration = mMediaPlayer.getDuration();
            return mDuration;
        }
        mDuration = -1;
        return mDuration;
    }

    public int getCurrentPosition() {
        if (mMediaPlayer != null && mIsPrepared) {
            return mMediaPlayer.getCurrentPosition();
        }
        // Position is 0 while no prepared player exists.
        return 0;
    }
}
