package com.synotra.LEGOgame;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.wb.goog.legoswtfa.GameActivity;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's view: a GL ES 2 surface whose renderer hands the engine its surface and frames.
 */
public class GameGLSurfaceView extends GLSurfaceView {

    private static GameActivity mActivity;

    public GameGLSurfaceView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                Fusion.nativeSurfaceCreated();
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                Fusion.nativeSurfaceChanged(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                Fusion.nativeDrawFrame();
            }
        });
    }

    public static void setActivity(GameActivity activity) {
        mActivity = activity;
    }

    /**
     * Videos play on a texture view laid over the game view. It is hidden while nothing plays.
     */
    public static class GameVideoPlayer {

        private static Context mContext;
        private static Activity mActivity;
        private static GLSurfaceView mGLView;
        private static TextureView mVideoView;

        public static void setActivityContext(Context context) {
            mContext = context;
        }

        public static void setActivity(Activity activity) {
            mActivity = activity;
        }

        public static void setGLView(GLSurfaceView view) {
            mGLView = view;
        }

        public static TextureView createVideoWindow(Activity activity) {
            mVideoView = new TextureView(activity);
            mVideoView.setVisibility(View.INVISIBLE);
            activity.addContentView(mVideoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return mVideoView;
        }

        /**
         * A video that is playing is stopped and its window hidden. Before the game starts there is
         * no window and nothing happens.
         */
        public static void backButtonPressed() {
            if (mVideoView != null && mVideoView.getVisibility() == View.VISIBLE) {
                mVideoView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
