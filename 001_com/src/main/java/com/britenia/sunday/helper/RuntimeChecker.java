/*
 * Runs an environment check for an Activity and keeps retrying it until it succeeds, then calls
 * onFinished. checkEnv cancels any earlier check and builds a new LoadingDelegate. Its callbacks
 * send progress to showNotice, and its onFinish chooses the next step: a silent retry in the first
 * 30 seconds, a dialog for network or server errors, or success. One Retryer holds the pending
 * automatic retry, which closes the current dialog and runs checkEnv again. The dialog buttons
 * cancel that retry and either check again at once or open system settings, after which onResume
 * checks again.
 */
package com.britenia.sunday.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.britenia.common.Logger;
import com.britenia.common.NetTools;
import com.britenia.sunday.App;
import com.britenia.sunday.ErrorDef;
import com.britenia.sunday.R;
import com.britenia.sunday.activities.component.LoadingDelegate;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.concurrent.TimeUnit;

public abstract class RuntimeChecker {
    private static final String TAG = "RuntimeChecker";
    private Activity context;
    private LoadingDelegate delegate;
    /**
     * Uptime of the first check. It is set only while delegate is still null, and nothing here
     * clears delegate, so it stays fixed at the first checkEnv call and anchors the 30-second
     * quiet window.
     */
    private long launchTime;

    /**
     * Set when a dialog sends the user to system settings, so the next onResume runs exactly one
     * new check.
     */
    private boolean toSettingNetWork = false;
    /**
     * The single automatic retry. Five seconds after start it dismisses the current dialog, and
     * one second later it shows a notice and runs checkEnv, so each automatic retry lands about 6
     * s after start.
     */
    private Retryer retryer = new Retryer(new Runnable() {
        @Override
        public void run() {
            dismissShowingDialog();
            App.i().runOnUiThreadDelay(new Runnable() {
                @Override
                public void run() {
                    RuntimeChecker.this.showNotice("开始重试...");
                    RuntimeChecker.this.checkEnv();
                }
            }, 1000L);
        }
    }, TimeUnit.SECONDS.toMillis(5));

    public RuntimeChecker(Activity context) {
        this.context = context;
    }

    public void onCreate() {
        checkEnv();
    }

    public void onResume() {
        if (toSettingNetWork) {
            toSettingNetWork = false;
            Logger.i(TAG, "开始重试... onResume");
            checkEnv();
        }
    }

    public void exit() {
        // With context null, checkActivity reports true, so no further dialogs are built. A check
        // still running is canceled, so its result schedules no retry.
        context = null;
        if (delegate != null) delegate.cancel();
        retryer.cancel();
        dismissShowingDialog();
    }

    /**
     * Dialog shown for the most recent failed check, or null when checkActivity blocked it or the
     * check succeeded.
     */
    private Dialog showingDialog;
    private void dismissShowingDialog() {
        // Only a dialog that is still showing is dismissed and cleared. One the user already
        // closed stays referenced until the next result replaces it.
        if (showingDialog != null && showingDialog.isShowing()) {
            try {
                showingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            showingDialog = null;
        }
    }

    /**
     * 开始检查环境。
     * （开始之前，会对上一流程执行cancel操作。）
     */
    private void checkEnv() {
        // Canceling the running check makes its onFinish return early, so two checks never both
        // schedule retries.
        if (delegate != null) {
            delegate.cancel();
        } else {
            launchTime = SystemClock.uptimeMillis();
        }
        delegate = new LoadingDelegate() {
            @Override
            protected void onStart() {
                showNotice("开始检查...");
            }

            @Override
            protected void onFinish(Error result) {
                // A canceled check must not schedule a retry on behalf of the check that replaced
                // it, or after exit.
                if (isCanceled()) return;
                if (checkRetryQuietly(result)) return;
                if (checkRetryWithNotice(result)) return;
                retryer.start();
            }

            // Example: a failure 12 s after launchTime is under 30000 ms, so retryer.start is
            // posted 5 s later and its runnable fires 5 s after that, with no dialog. A failure at
            // 31 s falls through to checkRetryWithNotice.
            private boolean checkRetryQuietly(Error result) {
                long currentUptime = SystemClock.uptimeMillis();
                if (result != LoadingDelegate.Error.SUCCESS && currentUptime - launchTime < 10000*3L) {
                    App.i().runOnUiThreadDelay(new Runnable() {
                        @Override
                        public void run() {
                            retryer.start();
                        }
                    }, 5000L);
                    return true;
                }
                return false;
            }

            // Network and server errors show a dialog and return false, so onFinish also arms the
            // automatic retry, which closes the dialog if the user does nothing. Other error
            // values show nothing and still retry. Only SUCCESS returns true and ends the loop
            // through onFinished.
            private boolean checkRetryWithNotice(Error result) {
                AlertDialog dialog = null;
                switch (result) {
                    case ERROR_NETWORK_DISCONNECTED:
                        dialog = displayNetworkSettingDialog(retryer);
                        break;
                    case ERROR_CONNECT_SERVER_TIMEOUT:
                    case ERROR_SERVER_UNREACHABLE:
                        dialog = displayServerErrorDialog(retryer);
                        // The server failure is reported to Bugly only while the device has a
                        // network connection, so failures while offline are not reported.
                        if (NetTools.isNetworkConnected(App.i())) {
                            CrashReport.postCatchedException(new RuntimeException("不能连接到服务器。"));
                        }
                        break;
                    case SUCCESS:
                        onFinished();
                        showingDialog = null;
                        return true;
                }
                showingDialog = dialog;
                return false;
            }

            @Override
            protected void onStepChanged(Step step) {
                showNotice(step.toString());
            }
        };
    }

    /**
     * Returns null without showing anything once the Activity is gone. Otherwise it shows the
     * dialog at once and then styles the buttons, since getButton returns them only after show has
     * created the dialog.
     */
    private AlertDialog displayNetworkSettingDialog(final Retryer retryer) {
        if (checkActivity()) return null;

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.network_title_dialog)
                .setMessage(ErrorDef.RUNTIME_NETWORK_DISCONNECT.toString())
                .setPositiveButton(R.string.network_setting_dialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons cancel the pending automatic retry. Here the next check is
                        // left to onResume after the user returns from settings.
                        toSettingNetWork = true;
                        toSystemSettings(Settings.ACTION_SETTINGS);
                        dialog.dismiss();
                        retryer.cancel();
                    }
                })
                .setNegativeButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry starts a new check immediately instead of waiting for the
                        // automatic one.
                        dialog.dismiss();
                        retryer.cancel();
                        checkEnv();
                    }
                })
                .show();
        int textColor = context.getResources().getColor(R.color.colorText);
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(textColor);
            positiveButton.setBackgroundResource(R.drawable.button_selector);
        }
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setTextColor(textColor);
            negativeButton.setBackgroundResource(R.drawable.button_selector);
        }
        return dialog;
    }

    /**
     * Same flow as the network dialog, but the settings button opens the date and time settings.
     */
    private AlertDialog displayTimeSettingDialog(final Retryer retryer) {
        if (checkActivity()) return null;

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.warning_dialog_title)
                .setMessage(ErrorDef.RUNTIME_DEVICE_TIME_ERROR.toString())
                .setPositiveButton(R.string.network_setting_dialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        toSettingNetWork = true;
                        toSystemSettings(Settings.ACTION_DATE_SETTINGS);
                        dialog.dismiss();
                        retryer.cancel();
                    }
                })
                .setNegativeButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retryer.cancel();
                        dialog.dismiss();
                        checkEnv();
                    }
                })
                .show();
        int textColor = context.getResources().getColor(R.color.colorText);
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(textColor);
            positiveButton.setBackgroundResource(R.drawable.button_selector);
        }
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setTextColor(textColor);
            negativeButton.setBackgroundResource(R.drawable.button_selector);
        }
        return dialog;
    }

    /**
     * Shown for server timeouts and unreachable servers. Its settings button opens the general
     * settings screen.
     */
    private AlertDialog displayServerErrorDialog(final Retryer retryer) {
        if (checkActivity()) return null;

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.notice_title)
                .setMessage(ErrorDef.RUNTIME_SERVER_UNREACHABLE.toString())
                .setPositiveButton(R.string.network_setting_dialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        toSettingNetWork = true;
                        toSystemSettings(Settings.ACTION_SETTINGS);
                        dialog.dismiss();
                        retryer.cancel();
                    }
                })
                .setNegativeButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retryer.cancel();
                        dialog.dismiss();
                        checkEnv();
                    }
                })
                .show();
        int textColor = context.getResources().getColor(R.color.colorText);
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(textColor);
            positiveButton.setBackgroundResource(R.drawable.button_selector);
        }
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setTextColor(textColor);
            negativeButton.setBackgroundResource(R.drawable.button_selector);
        }
        return dialog;
    }

    /**
     * True means no dialog may be built: after exit has cleared context, or when the Activity is
     * finishing or destroyed. isDestroyed exists only from API 17, so older devices check
     * finishing alone.
     */
    private boolean checkActivity() {
        if (context == null) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return context.isFinishing() || context.isDestroyed();
        } else {
            return context.isFinishing();
        }
    }

    private void toSystemSettings(String actionSettings) {
        try {
            Intent intent = new Intent(actionSettings);
            // A failure to start the settings screen is caught and shown as a toast instead of
            // propagating.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "启动失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps at most one pending run of its runnable. start withdraws any earlier posting before
     * posting again, so repeated failures do not stack retries.
     */
    private class Retryer {
        private final Runnable runnable;
        private final long delay;

        public Retryer(Runnable runnable, long delay) {
            this.runnable = runnable;
            this.delay = delay;
        }

        public void start() {
            cancel();
            App.i().runOnUiThreadDelay(runnable, delay);
        }

        public void cancel() {
            App.i().removeCallbacks(runnable);
        }
    }

    protected abstract void exitApp();
    /**
     * Called when a check finishes with SUCCESS.
     */
    protected abstract void onFinished();
    /**
     * Receives progress text: the start message, each step's toString and the retry message.
     */
    protected abstract void showNotice(CharSequence msg);
}
