/*
 * A 60dp control bar at the top of the player with a seek bar, position and duration texts, and a
 * play-state icon. Position and duration are kept in milliseconds in curPos and duration and are
 * written to the widgets only while the bar is visible; the setVisibility override writes them
 * again whenever the bar is shown. User drags on the seek bar and taps on the icon go to an
 * IListener, and triggerShow hides the bar again after 5 seconds.
 */
package com.britenia.sunday.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.britenia.sunday.R;

import java.util.concurrent.TimeUnit;

/**
 * 播放器控件界面类
 */
public class PlayerControlsView extends RelativeLayout
{
	public PlayerControlsView(Context context)
	{
		this(context, null);
	}
	
	public PlayerControlsView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public PlayerControlsView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	private RelativeLayout controls;
	private SeekBar seekBar;//播放进度
	private TextView tvPlayPos,tvDuration;
	private ImageButton backBtn;
	private ImageView ivPlayState;//播放状态
	
	private long curPos;//当前播放位置 ms
	private long duration;//总时长 ms
	
	private IListener listener;

	private void init(Context context)
	{
		setFocusable(false);
		controls = (RelativeLayout) LayoutInflater.from(context).inflate(
				R.layout.player_controls, this, false);
		addView(controls);

		LayoutParams controlsParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				PlayerControlsView.this.dp2px(60));
		controlsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		controls.setLayoutParams(controlsParams);
		requestLayout();
		
		seekBar = (SeekBar) findViewById(R.id.pb_play_progress);
		// Only user drags reach the listener, so setProgress calls from internalUpdateProgressBar
		// are not passed on as seeks.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser && listener != null) {
					listener.onProgressChanged(progress);
				}
			}
		});
		
		tvPlayPos = (TextView) findViewById(R.id.tv_play_pos);
		tvDuration = (TextView) findViewById(R.id.tv_duration);
		ivPlayState = (ImageView) findViewById(R.id.iv_play_state);
		ivPlayState.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onPlayBtnPressed();
				}
			}
		});

	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		requestLayout();
	}


	public int dp2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 60dp at density 1.33 gives 79.8 + 0.5 = 80.3, which is
		// truncated to 80.
		return (int) (dpValue * scale + 0.5f);
	}
	
	public void updateProgress(long progress) {
		// Clamps to the range 0 to duration, so while duration is still 0 every position becomes
		// 0; the clamped value is stored even when the bar is hidden.
		if(progress < 0) {
			progress = 0;
		}
		
		if(progress > duration) {
			progress = duration;
		}
		
		curPos = progress;
		
		if(getVisibility() != View.VISIBLE) {
			return;
		}
		
		if(getVisibility() == View.VISIBLE && tvPlayPos != null) {
			String playPos = formatTime(curPos);
			tvPlayPos.setText(playPos);
		}
		
		internalUpdateProgressBar(progress);//滑动条更新
	}
	
	private void internalUpdateProgressBar(long progress) {
		if (duration != 0 && seekBar != null) {
			// Percent of the duration, computed in float and truncated: 45000 ms of 180000 ms
			// gives 25. The update is skipped while duration is 0.
			int playedRate = (int) (progress * 1.0f / duration * 100);
			seekBar.setProgress(playedRate);
		}
	}
	
	public void updateDuration(long duration) {//更新视频时长
		// Stored even while hidden, because updateProgress clamps against it and setVisibility
		// writes it again.
		this.duration = duration;

		if(getVisibility() == View.VISIBLE && tvDuration != null) {
			String durationStr = formatTime(duration);
			tvDuration.setText(durationStr);
		}
	}

    public void onStart(){//开始播放
        if (ivPlayState != null)
            ivPlayState.setImageResource(R.drawable.play);
    }

    public void onPause(){//暂停播放
        if (ivPlayState != null)
            ivPlayState.setImageResource(R.drawable.pause);
    }

    /**
     * 隐藏控制条
     */
    private Runnable dismiss = new Runnable() {
        public void run() {
            setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Reached from reset, triggerShow and dismiss, so each show refreshes both texts from the
     * stored values.
     */
    @Override
    public void setVisibility(int visibility){
        // Shown first, because the updates skip a hidden view.
        super.setVisibility(visibility);
        if(visibility==View.VISIBLE){
            updateDuration(duration);
            updateProgress(curPos);
        }
    }

    /**
     * ms转时分秒，如 00:00:00
     * @param ms
     * @return
     */
    private String formatTime(long ms){
        // Hours are not wrapped, and minutes and seconds subtract the larger units: 3725000 ms
        // gives 1 hour, 62 - 60 = 2 minutes and 3725 - 120 - 3600 = 5 seconds, which formats as
        // 01:02:05.
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(ms),
                TimeUnit.MILLISECONDS.toMinutes(ms) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(ms)),
                TimeUnit.MILLISECONDS.toSeconds(ms) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(ms))) - //分
                        TimeUnit.HOURS.toSeconds(TimeUnit.MILLISECONDS.toHours(ms)));//时
    }

    /**
     * 重置
     */
    public void reset(){
        // Both values are zeroed before the bar is shown, so the refresh in setVisibility writes
        // 00:00:00 to both texts.
        onStart();//播放状态
        curPos=0;
        duration=0;
        setVisibility(VISIBLE);
    }

    /*显示5秒后消失*/
    public void triggerShow(){
        setVisibility(View.VISIBLE);

        // Removing the pending hide first makes repeated calls restart the 5-second window.
        removeCallbacks(dismiss);
        postDelayed(dismiss, 5000);
    }

    /*显示或隐藏*/
    public void switchShow(){
        if(getVisibility()!=View.VISIBLE){
            triggerShow();
        }else{
            // When visible, the pending hide is cancelled and the bar is hidden at once.
            removeCallbacks(dismiss);
            dismiss.run();
        }
    }

	public void setListener(IListener listener) {
		this.listener = listener;
	}

	/**
	 * 监听接口
	 */
	public interface IListener {
		/**
		 * Receives the seek bar's progress value after a user drag.
		 */
		void onProgressChanged(float percentage);//进度变化
		void onPlayBtnPressed();//播放/暂停按钮点击
	}
}
