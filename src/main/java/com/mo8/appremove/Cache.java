/*
 * Holds two static collections that live for the whole process: a set of strings and a
 * string-to-string map.
 */
package com.mo8.appremove;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Cache {
    public static Set<String> appIdSet=new HashSet<String>();
    public static Map<String, String> pkgIdMap=new HashMap<String,String>();
}
