/*
 * Checks the device for signs of root access, for specific installed tool packages and for an
 * emulator kernel module, and returns the findings as a bit mask. init stores the Context used for
 * package queries and clears the list of names. Each detection calls log, which appends a short
 * label, so getDetectedList returns comma-terminated labels in detection order. Without init the
 * package checks are skipped, but the build tag, file and module checks still run. The list is
 * cleared only by init, so repeated checkRooted calls append the same labels again.
 */
package tw.ralvaza.aga;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class CheatAppsChecker {
	private static String TAG = "AppsChecker";
	private static boolean isDebuggable = false;
	private static String detectList = "";
	private static Context context;

	/**
	 * Low bits mark tool packages and the top bits mark the environment, so callers combine and
	 * test them with bitwise operators.
	 */
	public static final int MASK_HAS_SUPERUSER  = 1 << 0;
	public static final int MASK_HAS_DEVICEFAKER= 1 << 1;
	public static final int MASK_HAS_MEMSPECTOR = 1 << 2;
	public static final int MASK_HAS_GAMECIH    = 1 << 3;
	
	public static final int MASK_ON_BLUESTACKS  = 1 << 29;
	public static final int MASK_JAILBROKEN     = 1 << 30;
	/**
	 * 1 << 31 is the sign bit, so any result with this flag is a negative int; test it with &
	 * rather than comparing to zero.
	 */
	public static final int MASK_ROOTED         = 1 << 31;
	
	public static void init(Context contextIn) {
		context = contextIn;
		detectList = "";
	}
	
	/**
	 * Combines the three checks with OR. A device with /system/bin/su and one memory-viewer
	 * package gives MASK_ROOTED | MASK_HAS_MEMSPECTOR, which is 0x80000004.
	 */
	public static int checkRooted() {
		int result = 0;
		// root化ツールチェック
		if (isDeviceRooted()) {
			result = result | MASK_ROOTED;
		}
		// 改ざんツールチェック
		result = result | isInstalledTools();

		// Bluestacks
		if (isRunningOnBlueStacks()) {
			result |= MASK_ON_BLUESTACKS;
		}
		return result;
	}

	public static String getDetectedList() {
		return detectList;
	}

	/**
	 * Checks run in order: build tag, fixed su paths, then su-manager package prefixes. It returns
	 * at the first hit, so one call records at most one label.
	 */
	public static boolean isDeviceRooted() {

		String buildTags = Build.TAGS;
		if (buildTags != null && buildTags.contains("test-keys")) {
		    log("build-tag");
			return true;
		}

		// Any exception from the file checks is swallowed, and checking moves on to the package
		// scan.
		try {
		    File file = new File("/system/app/Superuser.apk");
	        if (file.exists()) {
	            log("Superuser.apk");
	            return true;
	        }

	        file = new File("/system/app/SuperUser.apk");
	        if (file.exists()) {
	        	log("SuperUser.apk");
	            return true;
	        }

	        file = new File("/system/bin/su");
	        if (file.exists()) {
	        	log("bin/su");
	            return true;
	        }
	        file = new File("/system/xbin/su");
	        if (file.exists()) {
	        	log("xbin/su");
	            return true;
	        }
		} catch (Exception e) {
		}
		
		if (context != null) {
			List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo appInfo : packages) {
		        // FLAG_SYSTEM has the value 1, so comparing the masked flags to 1 is the same as
		        // testing that flag.
		        if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
		            continue;
		        }
		        // su管理アプリ
		        if (appInfo.packageName.startsWith("eu.chainfire.supersu")) {
		        	log("SuperSU");
		        	return true;
		        } else if(appInfo.packageName.startsWith("com.noshufou.android.su")) {
		        	log("Superuser");
		        	return true;
		        }
			}
		}
		return false;
	}

	/**
	 * 改造ツール対策
	 */
	public static int isInstalledTools() {
		if (context == null){
			return 0;
		}
		int mask = 0;
		List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo appInfo : packages) {
	        if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
	            continue;
	        }
	        if(appInfo.packageName.startsWith("com.hexview.android.memspector")){
	        	log("Memspector");
	        	mask = mask | MASK_HAS_MEMSPECTOR;
	        }
	        if(appInfo.packageName.startsWith("com.cih.game_cih")){
	        	log("GameCIH");
	        	mask = mask | MASK_HAS_GAMECIH;
	        }
	        if(appInfo.packageName.startsWith("jp.kbc.ma34.devicefaker")){
	        	log("DeviceFaker");
	        	mask = mask | MASK_HAS_DEVICEFAKER;
	        }
		}
		return mask;
	}
	
    /**
     * Detect BlueStack machine
     *
     * @return true if running on BlueStack
     */
    public static boolean isRunningOnBlueStacks() {
        boolean isExist = false;

        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/modules"));
            try {
                String line;
                int position;
                while ((line = reader.readLine()) != null) {
                    position = line.indexOf(' ');
                    if (position != -1) {
                        if (line.substring(0, position).startsWith("bst")) {
                            isExist = true;
                            log("BlueStacks");
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // nop
            } finally {
                // An IOException thrown by close is caught by the outer catch, so it cannot escape
                // the method.
                reader.close();
            }
        } catch (IOException e) {
            // nop
        }
        return isExist;
    }

    /**
     * Writes to the system log only when isDebuggable is true, which nothing here sets, but it
     * always records the label.
     */
    private static void log(String message){
        if (isDebuggable) {
            Log.i(TAG, message);
        }
        addList(message);
    }
    
    /**
     * Each label gets a trailing comma, so two checkRooted calls on a test-keys build leave
     * "build-tag,build-tag,".
     */
    private static void addList(String name){
    	detectList = detectList + name + ",";
    }
}
