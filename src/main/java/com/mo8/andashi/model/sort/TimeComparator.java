/*
 * Sorts apps by first install time, newest first. Long.compareTo returns only the sign, so large
 * time gaps still compare in the right order.
 */
package com.mo8.andashi.model.sort;

import com.mo8.andashi.model.AppInfo;

import java.util.Comparator;

/**
 *
 *  按照新旧降序排序
 */
public class TimeComparator implements Comparator<AppInfo> {
    @Override
    public int compare(AppInfo lhs, AppInfo rhs) {
        return Long.valueOf(rhs.getFirstInstallTime()).compareTo(lhs.getFirstInstallTime());
    }
}
