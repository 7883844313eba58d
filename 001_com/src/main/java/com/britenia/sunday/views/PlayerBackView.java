/*
 * An overlay at the top of its parent that inflates the player_back layout and hides itself 5
 * seconds after triggerShow; switchShow toggles it, hiding it at once and cancelling the pending
 * hide when it is visible.
 */
package com.britenia.sunday.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.britenia.sunday.R;

public class PlayerBackView extends RelativeLayout {
    public PlayerBackView(Context context) {
        this(context, null);
    }

    public PlayerBackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerBackView(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private LinearLayout playerBack;

    private void init(Context context) {
        setFocusable(false);
        // Inflated without attaching, so it can be added here and then given wrap-content params
        // aligned to the top.
        playerBack = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.player_back, this, false);
        addView(playerBack);
        LayoutParams playerBackParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        playerBackParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        playerBack.setLayoutParams(playerBackParams);
        requestLayout();
        // Being clickable makes this view consume touches that land on it.
        setClickable(true);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        requestLayout();
    }

    private Runnable dismiss = new Runnable() {
        public void run() {
            setVisibility(View.INVISIBLE);
        }
    };

    public void triggerShow() {
        setVisibility(View.VISIBLE);

        // Removing the pending hide first makes each call restart the 5-second window.
        removeCallbacks(dismiss);
        postDelayed(dismiss, 5000);
    }


    public void switchShow() {
        if (getVisibility() != View.VISIBLE) {
            triggerShow();
        } else {
            removeCallbacks(dismiss);
            dismiss.run();
        }
    }
}
