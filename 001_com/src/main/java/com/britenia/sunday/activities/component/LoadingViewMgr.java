/*
 * Builds the launch cover inside loading_cover, plays the splash stored in splash_image_dir, and
 * counts down the caller's latch once the splash is done. A still image with an
 * orientation-specific name takes precedence over splash_video.ts. With neither, the default
 * background is shown and the latch is released at once. Extra images named after the main one
 * plus a one-character suffix are shown in turn five seconds apart before release; a video
 * releases on completion, on error, or after a 30-second timeout.
 */
package com.britenia.sunday.activities.component;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.britenia.common.FileUtil;
import com.britenia.common.cache.CacheCompat;
import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.App;
import com.britenia.sunday.PlayerRotateHelper;
import com.britenia.sunday.R;
import com.britenia.sunday.activities.component.welcome.Common;
import com.britenia.sunday.activities.component.welcome.Pswl;
import com.britenia.sunday.activities.component.welcome.VideoView;
import com.britenia.sunday.activities.component.welcome.WelcomeLayout;
import com.britenia.sunday.version.AppVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class LoadingViewMgr {
    private final Activity context;
    private final ViewGroup container;
    private WelcomeLayout welcome;

    /**
     * Pswl builds get their own welcome layout; splash setup runs at once, so the latch may
     * already be released when this returns.
     */
    public LoadingViewMgr(Activity context, final CountDownLatch latch) {
        this.context = context;

        container = (ViewGroup) context.findViewById(R.id.loading_cover);

        if (AppVersion.isPswlVersion()) {
            welcome = new Pswl(context);
        } else {
            welcome = new Common(context);
        }

        container.addView(welcome, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        doSplashConfig(latch);
    }

    public void show(boolean show) {
        container.setVisibility(show ? View.VISIBLE : View.GONE);
        if (welcome != null && !show) {
            welcome.destroy();
        }
    }

    private void doSplashConfig(final CountDownLatch countDownLatch) {
        final String cacheDir = CacheCompat.getStorageDir(context);
        /* 加载视频或者图片 */
        File splashImageDir = new File(cacheDir, "splash_image_dir");
        final File videoFile = new File(splashImageDir, "splash_video.ts");
        File file;
        if (App.isVerticalScreen()) {
            file = new File(splashImageDir, "splash_image_vertical");
        } else {
            file = new File(splashImageDir, "splash_image");
        }

        if (!file.exists() && !videoFile.exists()) {
            welcome.setVideoView(null);
            welcome.updateImage2Default(true, getDefaultBkgId());
            // There is no splash to wait for, so the caller is released immediately.
            countDownLatch.countDown();
            return;
        } else if (file.exists()) {
            welcome.setVideoView(null);
            final File splashImageFile = file;
            Glide.with(context).load(file).into(new CustomTarget<Drawable>() {
                @Override
                public void onLoadCleared(Drawable placeholder) {
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    welcome.updateImage2Default(true, getDefaultBkgId());
                    FileUtil.clearDir(splashImageFile.getParentFile());
                }

                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    welcome.updateImage(true, resource);
                }
            });

            // With only the main image, the latch is released right away without waiting for Glide
            // to finish loading.
            List<File> imageFileList = loadImagesByName(splashImageDir, file.getName() + "_");
            if (imageFileList == null || imageFileList.isEmpty()) {// 只有一张logo
                countDownLatch.countDown();
            } else { // 有多张logo
                scheduleDisplay(imageFileList, countDownLatch);
            }
        } else if (videoFile.exists()) {
            welcome.updateImage2Default(true, getDefaultBkgId());
            videoView = new VideoView(context);
            welcome.setVideoView(videoView);
            videoView.setVideoPath(videoFile.getAbsolutePath());
            XLog.Log.i("LoadingViewMgr", "setVideoPath " + videoFile);

            // Fallback release after 5*6*1000 = 30000 ms in case the video neither completes nor
            // errors; both listeners remove it first, so the latch is counted down once.
            final Runnable finishRun = () -> countDownLatch.countDown();
            videoView.setOnCompletionListener((mp) -> {
                App.i().removeCallbacks(finishRun);
                videoView.stopPlayback();
                welcome.setVideoView(null);
                welcome.updateImage2Default(true, getDefaultBkgId());
                countDownLatch.countDown();
            });
            videoView.setOnErrorListener((mp, what, extra) -> {
                App.i().removeCallbacks(finishRun);
                videoView.stopPlayback();
                welcome.setVideoView(null);
                welcome.updateImage2Default(true, getDefaultBkgId());
                countDownLatch.countDown();
                return true;
            });
            videoView.start();

            App.i().runOnUiThreadDelay(finishRun, 5 * 6 * 1000);
        }
    }

    private VideoView videoView;

    /**
     * Image i loads at 5 s × (i+1), and the latch is released 5 s after the last one: with 3
     * images they change at 5, 10 and 15 s, and the latch drops at 20 s. Images appear in the
     * order the directory listing returned them.
     */
    private void scheduleDisplay(final List<File> imageFiles, final CountDownLatch countDownLatch) {
        for (int i = 0; i < imageFiles.size(); ++i) {
            final File splashImageFile = imageFiles.get(i);
            App.i().runOnUiThreadDelay(() -> {
                XLog.Log.i("LoadingViewMgr", "change splash image -> " + splashImageFile);
                Glide.with(context).load(splashImageFile).into(new CustomTarget<Drawable>() {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // A failed extra image only clears the directory; the image already on
                        // screen stays.
                        FileUtil.clearDir(splashImageFile.getParentFile());
                    }

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        welcome.updateImage(true, resource);
                    }
                });
            }, 5 * 1000 * (i + 1));
        }

        App.i().runOnUiThreadDelay(() -> {
            countDownLatch.countDown();
        }, 5 * 1000 * (imageFiles.size() + 1));
    }

    public void setText(String text) {
        if (welcome != null) {
            welcome.updateTipText(text);
        }
    }

    public boolean isShowing() {
        return container.getVisibility() == View.VISIBLE;
    }

    /**
     * Uses listFiles only for its side effect: the filter returns false, so the returned array is
     * empty and matches are collected in list. A match must have exactly one character left after
     * the prefix is removed, e.g. splash_image_1 but not splash_image_10. Returns null for a
     * missing directory.
     */
    private static List<File> loadImagesByName(final File dir, final String prefix) {
        if (dir == null || !dir.exists()) {
            return null;
        }

        final List<File> list = new ArrayList<File>();
        dir.listFiles((folder, name) -> {
            if (name != null && name.startsWith(prefix)) {
                String last = name.replace(prefix, "");
                if (last.length() == 1) {
                    list.add(new File(folder, name));
                }
            }

            return false;
        });

        return list;
    }

    /**
     * A 90 or 270 degree player rotation swaps the choice: a vertical screen gets splash_bg when
     * rotated and splash_bg_v otherwise, and a horizontal screen the reverse.
     */
    private int getDefaultBkgId() {
        int id = R.drawable.splash_bg;
        int degress = PlayerRotateHelper.getPlayerRotateDegree();
        if (degress == 90 || degress == 270) {
            id = App.isVerticalScreen() ? R.drawable.splash_bg : R.drawable.splash_bg_v;
        } else {
            id = App.isVerticalScreen() ? R.drawable.splash_bg_v : R.drawable.splash_bg;
        }
        return id;
    }

}
