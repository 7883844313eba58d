/*
 * Builds and shows a styled alert dialog. The Builder fills an AlertParams object with title,
 * message, button texts and listeners, an optional custom view and cancelability, and show()
 * builds the dialog from it. The dialog's context wraps the caller's context so that getResources
 * returns a DesignResource. onCreate inflates the layout, sizes the panel to a fraction of the
 * screen width, then hides each part the params leave empty.
 */
package com.britenia.sunday;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * 弹窗提示
 */
public class AlertDialog extends BaseDialog {

    /**
     * This is the Builder's own instance, not a copy. Every show() from one Builder creates a new
     * dialog over the same params.
     */
    private final AlertParams params;

    private Button btnPositive;
    private Button btnNegative;
    private TextView tvTitle;
    private TextView tvMessage;
    private ViewGroup flContent;

    private AlertDialog(AlertParams params) {
        super(new ContextWrapper(params.context) {
            // Created on the first getResources call from the wrapped resources, then reused for
            // later calls.
            private DesignResource mResources;
            @Override public Resources getResources() {
                if(mResources == null) mResources =
                    new DesignResource(params.context,super.getResources());
                return mResources == null?super.getResources():mResources;
            }
        });
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        installContent();
    }

    private void installContent() {
        // Every id looked up below must exist in layout_alert.
        setContentView(R.layout.layout_alert);
        View llContent = findViewById(R.id.ll_content);
        //设置dialog的宽
        int screenW = getHorizontalPixels(getContext());
        if (isVerticalScreen(getContext())) {
            // Portrait takes 5/6 of the width and landscape 5/8. Example: screenW 1080 in portrait
            // gives (int)(1080 × 5/6) = 900 px; screenW 1920 in landscape gives 1200 px.
            int w = (int) (screenW * (5f / 6f));
            llContent.setMinimumWidth(w);
            // The layout width is fixed at w as well as the minimum, so the panel gets exactly w.
            llContent.getLayoutParams().width = w;
        } else {
            int w = (int) (screenW * (5f / 8f));
            llContent.setMinimumWidth(w);
            llContent.getLayoutParams().width = w;
        }
        tvTitle = (TextView)findViewById(R.id.tv_dialog_title);
        tvMessage = (TextView)findViewById(R.id.tv_dialog_message);
        btnNegative = (Button) findViewById(R.id.btn_dialog_negative);
        btnPositive = (Button) findViewById(R.id.btn_dialog_positive);
        flContent = (ViewGroup) findViewById(R.id.fl_dialog_content);
        // Must run after the views above are found, since it writes to each of them.
        setupView();
    }

    private void setupView() {
        // TextUtils.isEmpty treats null and "" alike, so an unset title hides the view.
        if(!TextUtils.isEmpty(params.title)){
            tvTitle.setText(params.title);
        }else{
            tvTitle.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(params.msg)){
            tvMessage.setText(params.msg);
        }else{
            tvMessage.setVisibility(View.GONE);
        }
        if(params.contentView != null){
            // A custom view takes the message's place, so the message stays hidden even when one
            // was set.
            tvMessage.setVisibility(View.GONE);
            // A second show() finds the view still in the first dialog, so it is moved here.
            if (params.contentView.getParent() != null) {
                ((ViewGroup) params.contentView.getParent()).removeView(params.contentView);
            }
            flContent.addView(params.contentView);
        }else{
            // Without a custom view the container is hidden, so it takes no space.
            flContent.setVisibility(View.GONE);
        }

        // A button is shown only with non-empty text. The click listener gets this dialog and the
        // button constant; nothing here dismisses the dialog, so the listener must do so if
        // needed.
        if(TextUtils.isEmpty(params.btnNegativeText)){
            btnNegative.setVisibility(View.GONE);
        }else{
            btnNegative.setVisibility(View.VISIBLE);
            btnNegative.setText(params.btnNegativeText);
            if(params.btnNegativeClickListener != null)
                btnNegative.setOnClickListener(v -> params.
                        btnNegativeClickListener.onClick(this,DialogInterface.BUTTON_NEGATIVE));
        }

        // Same rules as the negative button: without a listener the button is visible but clicking
        // it does nothing.
        if(TextUtils.isEmpty(params.btnPositiveText)){
            btnPositive.setVisibility(View.GONE);
        }else{
            btnPositive.setVisibility(View.VISIBLE);
            btnPositive.setText(params.btnPositiveText);
            if(params.btnPositiveClickListener != null)
                btnPositive.setOnClickListener(v -> params.
                        btnPositiveClickListener.onClick(this,DialogInterface.BUTTON_POSITIVE));
        }
        // Applied after the views are set. It defaults to true from AlertParams.
        setCancelable(params.cancelable);
    }

    private static class AlertParams{
        /**
         * Either null or resolved text. Resource-id setters resolve at call time, so the dialog
         * only ever sees strings.
         */
        private String msg;
        private String btnPositiveText;
        private String btnNegativeText;
        private DialogInterface.OnClickListener btnPositiveClickListener;
        private DialogInterface.OnClickListener btnNegativeClickListener;
        /**
         * Dialogs can be cancelled unless the caller turns this off.
         */
        private boolean cancelable = true;
        /**
         * Used to resolve string resources in the Builder and as the base of the dialog's wrapping
         * context.
         */
        private Context context;
        private String title;
        private View contentView;

        public AlertParams(Context context) {
            this.context = context;
        }
    }

    public static class Builder{

        private final AlertParams params;

        public Builder(Context context){
            params = new AlertParams(context);
        }

        public Builder setTitle(int titleRes){
            // getString runs now with the builder's context, so the text follows that context's
            // locale.
            params.title = params.context.getString(titleRes);
            return this;
        }

        public Builder setTitle(String title){
            params.title = title;
            return this;
        }

        public Builder setMessage(int msgRes){
            params.msg = params.context.getString(msgRes);
            return this;
        }

        public Builder setMessage(String msg){
            params.msg = msg;
            return this;
        }

        public Builder setPositiveButton(String buttonText,
                                         DialogInterface.OnClickListener listener){
            // A second call replaces both the text and the listener.
            params.btnPositiveText = buttonText;
            params.btnPositiveClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(int buttonTextRes,
                                         DialogInterface.OnClickListener listener){
            params.btnPositiveText = params.context.getString(buttonTextRes);
            params.btnPositiveClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String buttonText,
                                         DialogInterface.OnClickListener listener){
            params.btnNegativeText = buttonText;
            params.btnNegativeClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int buttonTextRes,
                                         DialogInterface.OnClickListener listener){
            params.btnNegativeText = params.context.getString(buttonTextRes);
            params.btnNegativeClickListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable){
            params.cancelable = cancelable;
            return this;
        }

        public AlertDialog show(){
            // Each call creates and shows a new dialog. It is returned so the caller can dismiss
            // it later.
            AlertDialog alertDialog = new AlertDialog(params);
            alertDialog.show();
            return alertDialog;
        }

        public Builder setView(View contentView) {
            // The view may be moved out of a previous dialog; see setupView.
            params.contentView = contentView;
            return this;
        }
    }
}
