/*
 * Runs a runtime permission request for one Activity and reports the outcome through
 * OnRequestPermissionsResultCallback. requestPermissions marks each permission as asked in the
 * "PermissionCompat" SharedPreferences file, reports success at once when nothing is missing, and
 * otherwise asks the system under this instance's random request code. The Activity must forward
 * its onRequestPermissionsResult to this object, which rechecks the whole requested set instead of
 * using the passed results. needShowSettingGrantPage combines the stored record with the current
 * grant state and the rationale flag to decide whether the user should be sent to the settings
 * page.
 */
package com.britenia.sunday.plugin.base.permission;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.britenia.sunday.plugin.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/*

  Encoding    : UTF-8
  Description :

        运行时权限申请兼容

        通过【SharedPreferences】记录某一条权限是否申请过，
        用来判断被拒绝的权限是否需要引导用户去设置页面授权

*/

public class PermissionCompat {




    public interface OnRequestPermissionsResultCallback {

        //  权限申请成功
        void onRequestPermissionsGranted();

        //  用户点击了权限申请：禁止，用户就去给出的 permissions 去提供设置入口
        void onRequestPermissionsDenied(@NonNull String[] permissions);

    }
    //  申请是否权限上的回调
    private final OnRequestPermissionsResultCallback callback;
    //  需要发起申请的页面
    private final Activity activity;
    //  当前是否已经发起权限申请
    private AtomicBoolean requested = new AtomicBoolean(false);
    //  当前发起申请时的标识码，用来判断当前获取的列表权限是不是本次申请的
    private int requestCode;
    /**
     * Last array passed to requestPermissions; the result handler checks all of these, not only
     * the ones that were missing.
     */
    private String[] permissions;

    /**
     * Each instance draws its own code in 0..65534, so results for other requests in the same
     * Activity are ignored; a FragmentActivity accepts only the lower 16 bits of a request code.
     */
    public PermissionCompat(Activity activity, OnRequestPermissionsResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.requestCode = new Random().nextInt(0xFFFF);
    }

    //  判断是不是第一次申请
    private static boolean isFirstRequestPermission(@NonNull Activity activity, @NonNull String permission) {
        // Every Activity reads the same private preferences file, keyed by permission name; an
        // absent key reads as false, meaning never asked.
        SharedPreferences preferences = activity.getSharedPreferences("PermissionCompat", Context.MODE_PRIVATE);
        return !preferences.getBoolean(permission, false);
    }

    //  更新下权限申请记录
    private static void updateRequestPermissionRecord(@NonNull Activity activity, @NonNull String permission) {
        SharedPreferences preferences = activity.getSharedPreferences("PermissionCompat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(permission, true);
        // commit writes synchronously, so the record exists before the grant check and system
        // dialog that follow.
        editor.commit();
    }

    //  权限申请
    public void requestPermissions(String... permissions) {
        this.permissions = permissions;
        // An empty array skips the loop and reports success at once; each permission is recorded
        // as asked even when it is already granted.
        int length = permissions.length;
        List<String> needRequestPermissions = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            String permission = permissions[i];

            //  记录， 当前已经申请过了，下面再判断这个权限有没有的
            updateRequestPermissionRecord(activity, permission);

            //  获取该权限的检测结果
            int grantResult = ContextCompat.checkSelfPermission(activity, permission);
            //  如果当前没有授权，把当前的权限添加到需要申请授权的列表中
            if(grantResult != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissions.add(permission);
            }
        }
        //  需要申请的列表，判断当前是不是为空，是空说明，肯定就是授权成功的
        if(CollectionUtils.isEmpty(needRequestPermissions)) {
            // Called synchronously inside requestPermissions, before it returns.
            callback.onRequestPermissionsGranted();
        } else {
            //  如果需要申请的列表不为空
            String[] pms = new String[needRequestPermissions.size()];
            pms = needRequestPermissions.toArray(pms);
            //  以requestCode进行申请 和 权限申请的回调
            ActivityCompat.requestPermissions(activity, pms, requestCode);
            //  设置当前已经申请
            requested.set(true);
            //  需要注意在 Activity 中，复写了 onRequestPermissionsResult 方法，
            //  记得调用当前类的权限授权结果函数
        }
    }

    //  权限申请的结果函数，这里在 Activity 中需要调用
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //  如果当前的申请标记为假，或是发起的请求码与权限申请结果码不一致，就不做回调
        if(!requested.get() || requestCode != this.requestCode) {
            return;
        }
        //  获取当前失败的权限列表（按本次申请的全部权限检测，系统中断时结果中的列表可能为空）
        List<String> deniedPermissions = getDeniedPermissions(activity, this.permissions);
        //  判断权限申请失败列表是不是为空
        if(CollectionUtils.isEmpty(deniedPermissions)) {
            //  说明申请所有权限成功
            int[] grantResults2 = new int[this.permissions.length];
            for(int i=0 ; i<this.permissions.length ; i++) {
                grantResults2[i] = PackageManager.PERMISSION_GRANTED;
            }
            // Success means every permission from the last requestPermissions call now checks as
            // PERMISSION_GRANTED; the grantResults argument is not consulted.
            callback.onRequestPermissionsGranted();
        } else {
            //  有申请失败，把申请失败的权限列表，回调出去，
            String[] pms = new String[deniedPermissions.size()];
            pms = deniedPermissions.toArray(pms);
            // Carries every still-missing permission of the request, e.g. asking CAMERA and
            // RECORD_AUDIO with only CAMERA allowed passes just RECORD_AUDIO.
            callback.onRequestPermissionsDenied(pms);
        }
    }

    //  判断当前权限是不是要去设置页面的
    public boolean needShowSettingGrantPage(String permission) {
        //  如果是第一次申请权限，就说明肯定不是删掉了
        if(isFirstRequestPermission(activity, permission)) {
            // Before any requestPermissions call for this permission the answer is false, even
            // when it is denied.
            return false;
        }
        // From here true results only for a permission that is currently denied and has no
        // rationale to show; a granted permission gives false.
        int grantResult = ActivityCompat.checkSelfPermission(activity, permission);
        //  接着检测该权限当前是否被拒绝
        if (grantResult == PackageManager.PERMISSION_DENIED) {
            //  权限没有获取
            if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                //  没有永远拒绝
                return false;
            } else {
                //  该权限二次申请提示用户，说明用户可能选择永远拒绝，
                //  说明就须要展示权限设置页
                return true;
            }
        } else {
            //  有权限
            return false;
        }
    }

    //  检测一组权限获取失败的权限列表中
    private static List<String> getDeniedPermissions(@NonNull android.content.Context context, @NonNull String... permissions){
        List<String> list = new ArrayList<String>();
        // Null or empty input yields an empty list, which the result handler treats as all
        // granted.
        if (context == null || permissions == null || permissions.length == 0) {
            return list;
        }
        for (String permission : permissions) {
            int ret = ContextCompat.checkSelfPermission(context, permission);

            if (ret != PackageManager.PERMISSION_GRANTED) {
                list.add(permission);
            }
        }
        return list;
    }

}
