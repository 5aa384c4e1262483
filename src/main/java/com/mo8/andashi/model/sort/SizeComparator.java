/*
 * Sorts apps by APK size, largest first; the result is positive when rhs is bigger.
 */
package com.mo8.andashi.model.sort;

import com.mo8.andashi.model.AppInfo;

import java.util.Comparator;

/**
 *
 *  按照大小降序排序
 */
public class SizeComparator implements Comparator<AppInfo> {
    @Override
    public int compare(AppInfo lhs, AppInfo rhs) {
        return (int) (rhs.getApkSize() - lhs.getApkSize());
    }
}
