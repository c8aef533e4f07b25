package app.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class AppInfo {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public static String getVersionString() {
        String result = "-";
        try {
            PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            result = pi.versionName + " Build " + pi.versionCode;
        } catch (Exception e) {
            // ignore
        }
        return result;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
