/*
 * Lets the user turn the activity's content in 90-degree steps and save the chosen angle before
 * setup moves on. Taps only preview the rotation on BaseActivity.contentRotateView. Confirm stores
 * the angle through PlayerRotateHelper and then calls AppConfigActivity.next().
 */
package com.britenia.sunday.activities.config.slice;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.britenia.sunday.BaseActivity;
import com.britenia.sunday.PlayerRotateHelper;
import com.britenia.sunday.R;
import com.britenia.sunday.activities.config.AppConfigActivity;

public class OrientationFragment extends Fragment {

    private View btnRotate;
    private int degree = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View viewRoot = inflater.inflate(R.layout.fg_orientation, container, false);

        btnRotate = viewRoot.findViewById(R.id.btn_rotate_90);
        btnRotate.setOnClickListener(view -> {
            // The angle cycles 0, 90, 180, 270, then back to 0, and it advances even when no view
            // is available to rotate below.
            degree += 90;
            degree %= 360;

            Activity activity = getActivity();
            if (!(activity instanceof BaseActivity)) {
                return;
            }
            FrameLayout tag = ((BaseActivity) activity).contentRotateView;
            if (tag == null) {
                return;
            }
            PlayerRotateHelper.doPlayerRotate(tag, degree);
        });

        viewRoot.findViewById(R.id.btn_confirm).setOnClickListener(view -> {

            // Stored before next() runs, so the saved angle is in place when setup advances.
            PlayerRotateHelper.setPlayerRotateDegree(degree);

            Activity activity = getActivity();
            if (activity instanceof AppConfigActivity) {
                ((AppConfigActivity) activity).next();
            }
        });

        return viewRoot;
    }

}
