// Stand-in of the platform's lifecycle services: the unique file name setting and base name renaming.
package com.lanvebex.lifecycle.services;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.File;
import matrix.db.Format;

public class LifecycleServices {

    // per database data: the base names handed out so far
    private static final Map<Object, Set<String>> HANDED_OUT = new IdentityHashMap<>();

    /** The uniqueFileName setting of the database file, 0 when absent. */
    public static Short isUniqueFileNameActivated(Context ctx, int mode) {
        String setting = ctx.getSetting("uniqueFileName");
        return Short.valueOf(setting == null ? "0" : setting.trim());
    }

    /**
     * The same String when at most one file has that base name, else basename + "_" + n for the smallest
     * n >= 1 that no file has as base name and that was not handed out before on that data.
     */
    public static String renameFileBasename(Context ctx, String basename) {
        Map<String, Integer> baseNameCounts = new HashMap<>();
        for (String pid : ctx.getObjects().keySet()) {
            BusinessObject object = new BusinessObject(pid);
            for (Format format : object.getFormats(ctx)) {
                for (File file : object.getFiles(ctx, format.getName())) {
                    int dot = file.getName().lastIndexOf('.');
                    baseNameCounts.merge(dot < 0 ? file.getName() : file.getName().substring(0, dot), 1, Integer::sum);
                }
            }
        }
        if (baseNameCounts.getOrDefault(basename, 0) <= 1) {
            return basename;
        }
        Set<String> handedOut = HANDED_OUT.computeIfAbsent(ctx.getObjects(), data -> new HashSet<>());
        for (int n = 1; ; n++) {
            String candidate = basename + "_" + n;
            if (!baseNameCounts.containsKey(candidate) && handedOut.add(candidate)) {
                return candidate;
            }
        }
    }
}
