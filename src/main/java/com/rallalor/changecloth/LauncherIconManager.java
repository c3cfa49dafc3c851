/*
 * Switches the launcher icon by enabling one activity-alias, named package + ".LauncherIcon_" +
 * iconId, and disabling every other alias with that prefix. The target is confirmed to exist
 * first, so an unknown id changes nothing and returns false.
 */
package com.rallalor.changecloth;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 切换桌面图标：每个图标是清单中的一个 activity-alias（LauncherIcon_图标id）
 */
public class LauncherIconManager {
    private static final String ALIAS_PREFIX = ".LauncherIcon_";

    public static boolean changeLauncherIcon(Context context, String iconId) {
        PackageManager pm = context.getPackageManager();
        String target = context.getPackageName() + ALIAS_PREFIX + iconId;
        PackageInfo info;
        try {
            // MATCH_DISABLED_COMPONENTS is needed because the aliases currently hidden are
            // disabled and would otherwise be left out of info.activities.
            info = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        boolean found = false;
        for (ActivityInfo activity : info.activities) {
            found |= activity.name.equals(target);
        }
        if (!found) {
            return false;
        }
        for (ActivityInfo activity : info.activities) {
            if (!activity.name.startsWith(context.getPackageName() + ALIAS_PREFIX)) {
                continue;
            }
            int state = activity.name.equals(target) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            // DONT_KILL_APP keeps the running process alive while the component states change.
            pm.setComponentEnabledSetting(new ComponentName(context, activity.name), state, PackageManager.DONT_KILL_APP);
        }
        return true;
    }
}
