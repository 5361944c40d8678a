/*
 * Detects, launches, or opens the store page for one fixed companion app package. Init must supply
 * a Context first; until then the check returns false and both launch methods do nothing.
 */
package tw.ralvaza.aga;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class KumaInstallChecker {

    private static final String ktbPackageName = "REMOVED_APPID";
    private static final String ktbActivityName = "REMOVED_APPID";
    private static Context context = null;


    public static void Init(Context context)
    {
        KumaInstallChecker.context = context;
    }

    /**
     * Scans the installed applications for the fixed package, stops at the first match, and logs
     * the result.
     */
    public static boolean checkInstallKumaHome()
    {
        boolean hasKumaHome = false;

        if (context != null) {

            // 取得已安裝套件清單
            List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo app : packages) {
                // 排除系統套件
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
                    continue;

                if (ktbPackageName.equals(app.packageName)) {
                    hasKumaHome = true;
                    break;
                }
            }
        }

        Log.d("KumaInstallChecker", "Has KtBHome App = " + hasKumaHome);

        return hasKumaHome;
    }

    /**
     * Starts the fixed activity by explicit class name. Nothing here confirms the app is
     * installed; checkInstallKumaHome is the check this class offers.
     */
    public static void launchKumaHomeApp()
    {
        if (context != null){

            Intent intent = new Intent();
            intent.setClassName(ktbPackageName, ktbActivityName);
            context.startActivity(intent);
        }
    }

    /**
     * Uses only the market: scheme, with no web fallback.
     */
    public static void launchKumaHomeMarket()
    {
        if (context != null) {

            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id="+ ktbPackageName));
            context.startActivity(intent);
        }
    }

}
