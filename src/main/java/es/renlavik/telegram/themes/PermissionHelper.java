/*
 * Requests runtime permissions for an activity and reports the outcome through a two-method
 * callback. checkPermissions stores the activity, request code and callback in fields. On pre-M
 * devices, or when nothing is left to ask for, it succeeds at once; otherwise it asks the system
 * for the still-denied permissions. The activity must forward its own onRequestPermissionsResult
 * here, where the stored request code filters the result.
 */
package es.renlavik.telegram.themes;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    private PermissionCallback callback;
    private Activity activity;
    private int requestCode;
    public interface PermissionCallback{
        void onGranted();
        void onFailed();
    }

    /**
     * Keeps only the permissions that are not yet granted, in input order; an empty input yields
     * an empty array.
     */
    private String[] filterDeniedPermissions(String[] permissions){
        final List<String> needRequestPermissionList = new ArrayList<>();
        for(String permission : permissions){
            if(!isPermissionGranted(permission)){
                needRequestPermissionList.add(permission);
            }
        }
        return needRequestPermissionList.toArray(new String[]{});
    }

    private boolean isPermissionGranted(String permission){
        return (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean isMarshmallowOrLater(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * When every permission is already granted, the system dialog is skipped and onGranted fires
     * synchronously, before checkPermissions returns.
     */
    private void requestPermissions(String[] permissions, int requestCode){
        permissions = filterDeniedPermissions(permissions);
        if(permissions.length == 0){
            callback.onGranted();
        }else{
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * Only a denied WRITE_EXTERNAL_STORAGE leads to onFailed; other denials still end in
     * onGranted. An empty grantResults array, which the system can deliver when the request is
     * interrupted, counts as failure.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if(requestCode == this.requestCode){
            if(grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            callback.onFailed();
                            return;
                        }
                }
                callback.onGranted();
            }else{
                callback.onFailed();
            }
        }
    }

    public void checkPermissions(Activity activity, String[] permissions, int requestCode, PermissionCallback callback){
        this.activity = activity;
        this.requestCode = requestCode;
        this.callback = callback;
        if(!isMarshmallowOrLater()){
            this.callback.onGranted();
        }else{
            requestPermissions(permissions, requestCode);
        }
    }
}
