/*
 * Plays a sound resource in a loop and, when a view is given, shows an image scaled to fit the
 * screen, then keeps nudging it with small random scale, rotation and translation animations. The
 * constructor prepares the player and bitmap on the caller's thread. run() posts animation and
 * playback start to the main looper, then sleeps until interrupted. On interrupt it posts
 * teardown: stop, reset and release the player, and cancel the animation. stopIt() interrupts and
 * joins, so the teardown has been posted by the time it returns.
 */
package com.synotra.LEGOgame;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.ThreadLocalRandom;

public class SplashDownloader extends Thread implements MediaPlayer.OnCompletionListener {

    boolean stopped = false;
    MediaPlayer mediaPlayer = null;

    View view;
    Point screenSize = null;

    public SplashDownloader(Context ctx, View view, int snd, int img) {
        this.view = view;

        mediaPlayer = MediaPlayer.create(ctx, snd);
        mediaPlayer.setOnCompletionListener(this);

        // With a non-null view, ctx must be an Activity and view an ImageView, because both are
        // cast below.
        if (view != null) {
            Bitmap origBitmap = BitmapFactory.decodeResource(ctx.getResources(), img);
            double aspectRatio = (double)origBitmap.getWidth() / origBitmap.getHeight();
            screenSize = new Point();
            ((Activity)ctx).getWindowManager().getDefaultDisplay().getRealSize(screenSize);
            // Fit the image into the screen while keeping its aspect ratio
            if (aspectRatio < (double)screenSize.x / screenSize.y) {
                screenSize.x = (int)(aspectRatio * screenSize.y);
            } else if (aspectRatio > (double)screenSize.x / screenSize.y) {
                screenSize.y = (int)((double)screenSize.x / aspectRatio);
            }
            Bitmap newBitmap = Bitmap.createScaledBitmap(origBitmap, screenSize.x, screenSize.y, true);
            ((ImageView)view).setImageBitmap(newBitmap);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Restarting on completion makes the sound loop until teardown stops and releases the
        // player.
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    private void animateNextStep() {
        // randInt(0, 10) / 100 + 1 gives a scale from 1.00 to 1.10; for example, 7 gives 1.07.
        // Each step lasts 8 to 10 seconds.
        float scale = SplashDownloader.randInt(0, 10) / 100.0F + 1.0F;
        view.animate().setDuration(SplashDownloader.randInt(8000, 10000));
        view.animate().scaleX(scale);
        view.animate().scaleY(scale);
        view.animate().rotationX(SplashDownloader.randInt(-1, 1));
        view.animate().rotationY(SplashDownloader.randInt(-1, 1));
        view.animate().rotation(SplashDownloader.randInt(-1, 1));
        view.animate().translationX(SplashDownloader.randInt(-1, 1));
        view.animate().translationY(SplashDownloader.randInt(-1, 1));
        // Each step schedules the next from its end action, so the motion continues until the
        // animator is cancelled in teardown.
        view.animate().withEndAction(new Runnable() {
            @Override
            public void run() {
                animateNextStep();
            }
        });
    }

    public static int randInt(int min, int max) {
        // nextInt excludes its upper bound, so the +1 makes max inclusive; randInt(-1, 1) yields
        // -1, 0 or 1.
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    public void run() {
        // View animation and player start run on the main thread, not on this worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.animate().scaleX(1);
                    view.animate().scaleY(1);
                    view.animate().rotation(0);
                    animateNextStep();
                }

                if (mediaPlayer != null) {
                    mediaPlayer.start();
                }
            }
        });
        try {
            // After posting the start, this thread only waits; an interrupt from stopIt() is its
            // sole exit.
            while (true) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        // After release the player cannot be reused, so each instance plays
                        // through one start/stop cycle.
                        mediaPlayer.release();
                    }
                    if (view != null) {
                        view.animate().cancel();
                    }
                }
            });
        }
    }

    public void stopIt() {
        synchronized (this) {
            // An instance that was never started is not alive, so join() returns at once.
            if (isAlive())
                interrupt();
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
