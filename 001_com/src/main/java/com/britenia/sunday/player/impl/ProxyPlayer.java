/*
 * Delegates each MediaPlayerBase call to a wrapped host player and returns a neutral value (false,
 * 0 or null) when there is no host, either because none was given or because destroy cleared it.
 * Events travel the other way: the host is given _eventFilter, whose callbacks forward to whatever
 * _eventHandler holds at that moment. Subclasses can override createEventFilter to intercept or
 * change callbacks before they reach the handler.
 */
package com.britenia.sunday.player.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.britenia.sunday.player.MediaPlayerBase;

public class ProxyPlayer extends MediaPlayerBase {

    protected MediaPlayerBase _hostPlayer;
    /**
     * Read again on every filtered callback, so changing it takes effect for the next event
     * without touching the host.
     */
    protected MediaPlayerEvents _eventHandler;
    /**
     * Created while ProxyPlayer itself is being constructed, so an overriding createEventFilter
     * runs before the subclass's own fields and constructor body are set.
     */
    private MediaPlayerEvents _eventFilter = createEventFilter();

    public ProxyPlayer(MediaPlayerBase hostPlayer){
        _hostPlayer = hostPlayer;
    }

    /**
     * Each callback returns false, or does nothing, while no handler is set; otherwise it hands
     * the handler's result back to the host. The player argument stays whatever the host passed
     * in.
     */
    public class MediaPlayerEventFilter implements MediaPlayerEvents {
        @Override
        public boolean onError(MediaPlayerBase player, int what, String extra) {
            if (_eventHandler == null)
                return false;

            return _eventHandler.onError(player, what, extra);
        }

        @Override
        public boolean onPrepared(MediaPlayerBase player) {
            if (_eventHandler == null)
                return false;

            return _eventHandler.onPrepared(player);
        }

        @Override
        public boolean onSeekComplete(MediaPlayerBase player, long ms) {
            if (_eventHandler == null)
                return false;

            return _eventHandler.onSeekComplete(player, ms);
        }

        @Override
        public boolean onComplete(MediaPlayerBase player) {
            if (_eventHandler == null)
                return false;

            return _eventHandler.onComplete(player);
        }

        @Override
        public boolean onBuffering(MediaPlayerBase player, boolean is_buffer_insuffcient, float network_download_speed) {
            if (_eventHandler == null)
                return false;

            return _eventHandler.onBuffering(player, is_buffer_insuffcient, network_download_speed);
        }

        @Override
        public boolean onProgress(MediaPlayerBase player, long pos) {
            if (_eventHandler == null)
                return false;

            return _eventHandler.onProgress(player, pos);
        }

        @Override
        public void onDestroy(MediaPlayerBase player) {
            if (_eventHandler == null)
                return;

            _eventHandler.onDestroy(player);
        }

        @Override
        public void onVideoSizeChanged(MediaPlayerBase player, int mVideoWidth, int mVideoHeight) {
            if (_eventHandler == null)
                return;

            _eventHandler.onVideoSizeChanged(player, mVideoWidth, mVideoHeight);
        }

        @Override
        public boolean onFirstFrame(MediaPlayerBase player){
            if (_eventHandler == null)
                return false;

            return _eventHandler.onFirstFrame(player);
        }
    };

    /**
     * Extension point used once by the field initializer; the returned object is the one every
     * later setEventListener passes to the host.
     */
    protected MediaPlayerEvents createEventFilter() {
        return new MediaPlayerEventFilter();
    }
    @Override
    public View init(Context mContext, ViewGroup viewGroup) {
        if (_hostPlayer == null)
            return null;

        return _hostPlayer.init(mContext, viewGroup);
    }


    @Override
    public boolean setScaleMode(int scaleMode) {
        if (_hostPlayer == null)
            return false;

        return _hostPlayer.setScaleMode(scaleMode);
    }

    @Override
    public long getDuration() {
        if (_hostPlayer == null)
            return 0;

        return _hostPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        if (_hostPlayer == null)
            return 0;

        return _hostPlayer.getCurrentPosition();
    }

    @Override
    public boolean seekTo(long ms) {
        if (_hostPlayer == null)
            return false;

        return _hostPlayer.seekTo(ms);
    }

    @Override
    public boolean stop() {
        if (_hostPlayer == null)
            return false;

        return _hostPlayer.stop();
    }

    @Override
    public boolean pause() {
        if (_hostPlayer == null)
            return false;

        return _hostPlayer.pause();
    }

    @Override
    public boolean play() {
        if (_hostPlayer == null)
            return false;

        return _hostPlayer.play();
    }

    @Override
    public boolean open(String videoPath) {
        if (_hostPlayer == null)
            return false;

        return _hostPlayer.open(videoPath);
    }

    @Override
    public void destroy() {
        if (_hostPlayer == null)
            return;

        _hostPlayer.destroy();
        // Clearing the host makes every later call a no-op with a neutral result and keeps a
        // second destroy from reaching the released host.
        _hostPlayer = null;
    }

    @Override
    public void updateProgress() {
        if (_hostPlayer == null)
            return;

        _hostPlayer.updateProgress();
    }

    @Override
    public boolean sendCommand(String cmd, Bundle extras) {
        if (_hostPlayer == null)
            return false;

        return _hostPlayer.sendCommand(cmd, extras);
    }

    @Override
    public void setEventListener(MediaPlayerEvents ev) {
        // Stored even when there is no host, although such a handler is never called because only
        // the host fires events.
        _eventHandler = ev;
        if (_hostPlayer == null)
            return;

        // A null handler unregisters from the host by passing null; otherwise the same filter
        // instance is registered every time.
        _hostPlayer.setEventListener(_eventHandler == null ? null : _eventFilter);
    }

    @Override
    public boolean isPlaying() {
        if(_hostPlayer == null) return false;
        return _hostPlayer.isPlaying();
    }

    @Override
    public Bitmap getBitmap() {
        if(_hostPlayer == null) return null;
        return  _hostPlayer.getBitmap();
    }

    @Override
    public void setTag(String tag){
        // Without a host the tag is discarded, and getTag then returns null.
        if(_hostPlayer != null) _hostPlayer.setTag(tag);
    }

    @Override
    public String getTag(){
        if(_hostPlayer != null) return _hostPlayer.getTag();
        return null;
    }

    @Override
    public void setMuted(boolean enable) {
        if(_hostPlayer != null) _hostPlayer.setMuted(enable);
    }
}
