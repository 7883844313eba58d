/*
 * Runs permission requests as a chain of steps that share index, results and listener. request
 * resets them and calls requestNext, which either decides a permission at once and recurses, or
 * hands it to a rationale handler or a new PermissionFragment and returns. The asynchronous answer
 * comes back through onNextAction or onRequestResult, which store a result and call requestNext
 * again, so only one permission is being asked at a time. Calling request again while answers are
 * pending resets that shared state, so a second request on the same instance has to wait until the
 * first has reported.
 */
package com.britenia.libs;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import com.britenia.libs.qlog.XLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks the user for runtime permissions from an Activity.
 * <p>
 * EasyPermission.with(activity).addPermission(p).addRequestPermissionRationaleHandler(p, h)
 * .request(listener) goes through the permissions one by one:
 * <ul>
 * <li>granted already: GRANT;</li>
 * <li>the user refused it before (shouldShowRequestPermissionRationale): the rationale handler is
 * called with true and its NextAction decides: NEXT asks the system, IGNORE skips the permission
 * (DENIED), STOP ends everything with listener.onCancel(permission);</li>
 * <li>otherwise the system dialog is shown. If the user refuses and the system will not ask again
 * ("don't ask again", shouldShowRequestPermissionRationale false after the refusal), the handler is
 * called with false, so it can send the user to the settings (openAppDetailSettings); its
 * NextAction is honoured the same way.</li>
 * </ul>
 * When all are done listener.onGrant gets the result of every permission. The request goes through
 * a headless Fragment added to the activity, which receives onRequestPermissionsResult.
 */
public class EasyPermission {

    private static final String TAG = "EasyPermission";
    /* tag of the headless fragment */
    private static final String FRAGMENT_TAG = "com.britenia.libs.EasyPermission";
    /**
     * PermissionFragment ignores results that carry any other request code.
     */
    private static final int REQUEST_CODE = 0x4550;

    private final Activity activity;
    /**
     * Keeps the order of the addPermission calls without duplicates; permissions are handled in
     * this order.
     */
    private final List<String> permissions = new ArrayList<>();
    /**
     * One handler per permission; adding another for the same permission replaces the first.
     */
    private final Map<String, RequestPermissionRationalListener> rationaleHandlers = new HashMap<>();
    /* results in the order the permissions were added */
    private final Map<String, GrantResult> results = new LinkedHashMap<>();
    /**
     * Called directly by requestNext and onNextAction, so it must be set, which request does,
     * before anything is handled.
     */
    private PermissionRequestListener listener;
    /* index of the next permission to handle */
    private int index;

    private EasyPermission(Activity activity) {
        this.activity = activity;
    }

    /**
     * Start building a request for the activity
     *
     * @param activity activity
     * @return the request
     */
    public static EasyPermission with(Activity activity) {
        return new EasyPermission(activity);
    }

    /**
     * Add a permission to request, e.g. "android.permission.ACCESS_FINE_LOCATION"
     *
     * @param permission permission
     * @return this
     */
    public EasyPermission addPermission(String permission) {
        // A permission added twice is asked once and has one entry in the results.
        if (!permissions.contains(permission)) {
            permissions.add(permission);
        }
        return this;
    }

    /**
     * Set the handler that explains a refused permission to the user and decides how to go on
     *
     * @param permission permission
     * @param listener   handler
     * @return this
     */
    public EasyPermission addRequestPermissionRationaleHandler(String permission,
                                                              RequestPermissionRationalListener listener) {
        rationaleHandlers.put(permission, listener);
        return this;
    }

    /**
     * Request the permissions; the result goes to the listener on the main thread
     *
     * @param listener listener
     */
    public void request(PermissionRequestListener listener) {
        this.listener = listener;
        // Clearing the results and rewinding the index lets the same instance be requested again.
        // With no permissions added, onGrant is called at once with an empty map.
        results.clear();
        index = 0;
        requestNext();
    }

    /**
     * Open the app details page of the system settings, e.g. for a permission the system no
     * longer asks for
     *
     * @param activity activity
     * @param factory  builds the intent of the details page
     */
    public static void openAppDetailSettings(Activity activity, AppDetailIntentFactory factory) {
        try {
            // A missing settings activity, or any other failure to start it, is only logged; the
            // caller is not told.
            activity.startActivity(factory.createIntent(activity));
        } catch (Exception e) {
            XLog.Log.e(TAG, "open app detail settings failed", e);
        }
    }

    /**
     * Handle the next permission, or report all results when none is left.
     */
    private void requestNext() {
        if (index >= permissions.size()) {
            // The listener gets a copy, so a later request on this instance, which clears results,
            // does not change the map it holds.
            listener.onGrant(new LinkedHashMap<>(results));
            return;
        }
        // The index moves on before the permission is handled, so whichever callback finishes it
        // continues with the next one. Example: with A already granted and B not, A is stored as
        // GRANT and B goes to the system dialog; its grant makes the index 2 and triggers onGrant.
        final String permission = permissions.get(index++);
        if (isGranted(permission)) {
            results.put(permission, GrantResult.GRANT);
            requestNext();
            return;
        }
        RequestPermissionRationalListener handler = rationaleHandlers.get(permission);
        // Without a handler, a permission refused before goes straight to the system dialog, since
        // there is nobody to ask how to go on.
        if (handler != null && shouldShowRationale(permission)) {
            handler.onRequestPermissionRational(permission, true, new NextAction() {
                @Override
                public void next(NextActionType event) {
                    onNextAction(permission, event);
                }
            });
            return;
        }
        requestPermission(permission);
    }

    /**
     * What the rationale handler decided for the permission.
     */
    private void onNextAction(String permission, NextActionType event) {
        XLog.Log.i(TAG, permission + " next action: " + event);
        switch (event) {
            case NEXT:
                // The system dialog is shown next. If the user refuses and the system won't ask
                // again, the handler is called a second time, with false.
                requestPermission(permission);
                break;
            case STOP:
                // STOP ends the chain without onGrant, so the results gathered for earlier
                // permissions are not reported.
                listener.onCancel(permission);
                break;
            case IGNORE:
            // Any value other than NEXT and STOP is treated like IGNORE.
            default:
                results.put(permission, GrantResult.DENIED);
                requestNext();
                break;
        }
    }

    /**
     * Show the system dialog for the permission through the headless fragment.
     */
    private void requestPermission(final String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before Android 6 permissions are given at install only; there is nothing to ask.
            results.put(permission, GrantResult.DENIED);
            requestNext();
            return;
        }
        // A new fragment is made for each permission. All of them share FRAGMENT_TAG, and each
        // removes itself once answered.
        PermissionFragment fragment = new PermissionFragment();
        Bundle args = new Bundle();
        args.putStringArray(PermissionFragment.ARG_PERMISSIONS, new String[]{permission});
        fragment.setArguments(args);
        // The callback is set as a field because it cannot go into the arguments Bundle; a
        // fragment re-created by the system therefore has no callback.
        fragment.callback = new ResultCallback() {
            @Override
            public void onResult(int[] grantResults) {
                // An empty result means the request was interrupted: counted as refused.
                boolean granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                onRequestResult(permission, granted);
            }
        };
        // The fragment asks in its onCreate, once it is attached. No executePendingTransactions:
        // request() may be called while the fragment manager is busy (e.g. from Fragment.onResume).
        activity.getFragmentManager().beginTransaction()
                .add(fragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    /**
     * The system dialog answered for the permission.
     */
    private void onRequestResult(final String permission, boolean granted) {
        XLog.Log.i(TAG, permission + " granted: " + granted);
        if (granted) {
            results.put(permission, GrantResult.GRANT);
            requestNext();
            return;
        }
        RequestPermissionRationalListener handler = rationaleHandlers.get(permission);
        // If shouldShowRationale is false right after a refusal, the system will no longer show
        // its dialog. If it is still true, the refusal was an ordinary one and is stored as DENIED
        // without calling the handler.
        if (handler != null && !shouldShowRationale(permission)) {
            // Refused for good: the system will not show its dialog again.
            handler.onRequestPermissionRational(permission, false, new NextAction() {
                @Override
                public void next(NextActionType event) {
                    onNextAction(permission, event);
                }
            });
            return;
        }
        results.put(permission, GrantResult.DENIED);
        requestNext();
    }

    private boolean isGranted(String permission) {
        // checkPermission with this process's pid and uid works on every version, unlike
        // Activity.checkSelfPermission, which exists only from Android 6.
        return activity.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean shouldShowRationale(String permission) {
        // The version test comes first because shouldShowRequestPermissionRationale does not exist
        // before Android 6.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Receives the grant results of a request made by the fragment.
     */
    interface ResultCallback {
        void onResult(int[] grantResults);
    }

    /**
     * Headless fragment: asks for the permissions in its arguments when it is created, hands the
     * answer to its callback and removes itself. Public with a no-arg constructor so the system
     * can re-create it; a re-created one has no callback and does not ask again.
     */
    public static class PermissionFragment extends Fragment {
        static final String ARG_PERMISSIONS = "permissions";

        ResultCallback callback;

        public PermissionFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A saved state means the fragment was re-created, e.g. after a rotation. Asking again
            // would show a second dialog, so only the first creation asks.
            if (savedInstanceState == null) {
                requestPermissions(getArguments().getStringArray(ARG_PERMISSIONS), REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            // The fragment removes itself before the callback runs, because the callback may at
            // once add the next permission's fragment under the same tag.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // A re-created fragment has no callback, so for it only the removal happens.
            if (callback != null) {
                callback.onResult(grantResults);
            }
        }
    }
}
