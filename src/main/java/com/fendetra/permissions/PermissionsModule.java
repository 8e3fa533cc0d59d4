/*
 * Checks and requests Android runtime permissions for the JavaScript side, one named group at a
 * time, and reports true or false through a callback. checkPermissions maps the type name to an
 * index shared by three parallel tables, then either answers at once or asks the system using
 * request code 200. The system's answer returns later in onRequestPermissionsResult, which reads
 * the callback and index that the latest check stored in fields. On a denial, it also offers a
 * dialog leading to the app's settings page.
 */
package com.fendetra.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Arrays;

public class PermissionsModule extends UniModule {

    /**
     * Set by each checkPermissions call and invoked later from onRequestPermissionsResult, so only
     * the most recent request's callback receives a system answer.
     */
    UniJSCallback _callback;
    /**
     * Each row is one permission group. The position of a row matches the type name at the same
     * position in permissionsStrArr and the dialog label in permissionsNameArr. Each numbered
     * comment sits under the row it labels.
     */
    String[][] permissionsArr = {
        {"android.permission.CAMERA"},
        //1.相机
        {"android.permission.WRITE_EXTERNAL_STORAGE"},
        //2.相册
        {"android.permission.RECORD_AUDIO"},
        //3.麦克风
        {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"},
        //4.定位
        {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"},
        //5.网络
        {"android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN"},
        //6.蓝牙
        {"android.permission.RECEIVE_WAP_PUSH"},
        //7.推送
        {"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.GET_ACCOUNTS"},
        //8.通讯录
        {"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"},
        //9.日历
        {"android.permission.CALL_PHONE"},
        //10.通话
        {"android.permission.SEND_SMS", "android.permission.RECEIVE_SMS", "android.permission.READ_SMS"}
        //11.短信
    };
    String permissionsStrArr[] = {"camera","photo","audio","location", "network","bluetooth","push","contacts","calendar","call_phone","sms"};
    String[] permissionsNameArr= {"照相机","相册","麦克风","定位","网络","蓝牙","推送","通讯录","日历","通话","短信"};

    /**
     * The index found by the latest check; showPermissionDialog reads it after the system answers.
     */
    int permissionsIndex = -1;
    @UniJSMethod(uiThread = true)
    public void checkPermissions(String type, UniJSCallback callback){
        _callback = callback;
        // For example, "location" gives 3, which selects the fine and coarse location pair. An
        // unlisted name such as "gps" gives -1 and is answered false without asking the system.
        permissionsIndex = Arrays.asList(permissionsStrArr).indexOf(type);
        if(permissionsIndex == -1){
            callback.invoke(false);
        }else {
            // Kept in a field before the request is made.
            permissions = permissionsArr[permissionsIndex];
            Boolean noPermission = !checkPermission(permissions);

            if ( noPermission ){
                // The code 200 must match the check in onRequestPermissionsResult, or the stored
                // callback is never invoked.
                ActivityCompat.requestPermissions(
                    (Activity) mUniSDKInstance.getContext(),
                    permissions,
                    200
                );
            } else {
                // Every member of the group is already granted, so no prompt is shown.
                callback.invoke(true);
            }
        }
    }

    String[] permissions;

    private void showPermissionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder( mUniSDKInstance.getContext());
        // The label comes from the same index that selected the permission group.
        builder.setTitle("未获得授权使用"+permissionsNameArr[permissionsIndex]);
        builder.setMessage("请在应用权限中允许使用" + permissionsNameArr[permissionsIndex] + "。");
        builder.setPositiveButton("前往", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goSettingPage();
            }
        });
        // Closes the dialog with no further action; the false result has already been sent.
        builder.setNeutralButton("取消", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    //手动跳转到设置中心
    private void goSettingPage() {
        // Opens this app's own details page, because the package URI carries the context's package
        // name.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", mUniSDKInstance.getContext().getPackageName(), null));
        // If starting the settings screen fails, the exception is only printed and the user sees
        // nothing.
        try {
            mUniSDKInstance.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The group counts as granted only when every member is granted.
     */
    private Boolean checkPermission(String[] permission) {
        Boolean ret = true;
        // The loop does not stop at the first refusal, but the result is the same.
        for( int i = 0; i < permission.length; i ++){
            if(ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(),permission[i]) != PackageManager.PERMISSION_GRANTED){
                ret = false;
            }
        }
        return ret;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("===PermissionsResult===", JSON.toJSONString(permissions));
        Log.i("===PermissionsResult===", JSON.toJSONString(grantResults));
        // Answers to other request codes are passed to the superclass and otherwise ignored.
        if(200 == requestCode){
            // An interrupted request delivers no results, and nothing was granted.
            boolean ret = grantResults.length > 0;
            for( int i = 0; i < grantResults.length; i ++){
                // One denial in the group makes the whole result false.
                if( grantResults[i] == PackageManager.PERMISSION_DENIED){
                    ret = false;
                }
            }
            // The dialog is shown and false is returned right away; the result does not wait for
            // the user's choice in the dialog.
            if(!ret){
                showPermissionDialog();
                _callback.invoke(false);
            }else {
                _callback.invoke(true);
            }
        }
    }
}
