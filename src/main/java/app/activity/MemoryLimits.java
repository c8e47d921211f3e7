/*
 * Turns the device's large memory class into a byte budget for image work, optionally scaled down
 * by the user's resolution ratio. getAvailableMemory then subtracts the filter panel's estimate,
 * floored at zero.
 */
package app.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import app.log.LogHelper;

public class MemoryLimits {

    // Budget in bytes derived from the large memory class, leaving headroom for the rest of the app.
    public static long getMemoryBudget(Activity context) {
        int memClass = getMemoryClass(context);
        // A non-positive class falls back to 64 MB.
        if(memClass <= 0) {
            memClass = 64;
        }

        long memBudget;

        // Tiers hold back more as the class grows: 20 gives 9 MB, 64 gives 64-(16+16/6)=46 MB, 256
        // gives 256-(30+128/20)=220 MB, and above 256 a flat 36 MB is held back.
        if(memClass <= 16) {
            memBudget = 6;
        } else if(memClass <= 24) {
            memBudget = memClass - 11;
        } else if(memClass <= 48) {
            memBudget = memClass - (12 + (memClass - 24) / 6);
        } else if(memClass <= 128) {
            memBudget = memClass - (16 + (memClass - 48) / 6);
        } else if(memClass <= 256) {
            memBudget = memClass - (30 + (memClass - 128) / 20);
        } else {
            memBudget = memClass - 36;
        }

        // Megabytes to bytes.
        memBudget = memBudget * ((long)1048576);

        int memRatio = AppSettings.getMaxResolutionRatio();
        // A ratio of 100 or more leaves the budget whole; 50 halves 46 MB to 23 MB.
        if(memRatio < 100) {
            memBudget = (memBudget * memRatio) / 100;
        }

        return memBudget;
    }

    public static long getAvailableMemory(Activity context) {
        long memBudget = getMemoryBudget(context);
        long estMem = FilterPanel.estimateMemory(context);

        return Math.max(memBudget - estMem, 0);
    }

    public static int getMemoryClass(Activity context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // The large memory class is reported in megabytes.
        int memClassL = am.getLargeMemoryClass();

        LogHelper.info(MemoryLimits.class, "getMemoryClass: largeMemoryClass=" + memClassL);
        return memClassL;
    }
}
