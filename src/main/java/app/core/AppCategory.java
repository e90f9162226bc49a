/*
 * Maps integer codes to four app categories. The static block fills a SparseArray once from each
 * constant's code, and fromCode looks codes up in it.
 */
package app.core;

import android.util.SparseArray;

import java.util.HashMap;

public enum AppCategory {
    Unknown(0),
    Games(1),
    Tools(2),
    Adult(3);

    private static final SparseArray<AppCategory> byCode;
    final int code;

    static {
        new HashMap<String, AppCategory>() {
            {
                put("Unknown", AppCategory.Unknown);
                put("Games", AppCategory.Games);
                put("Tools", AppCategory.Tools);
                put("Adult", AppCategory.Adult);
            }
        };
        byCode = new SparseArray<>();
        for (AppCategory appCategory : values()) {
            byCode.put(appCategory.code, appCategory);
        }
    }

    AppCategory(int i) {
        this.code = i;
    }

    public static AppCategory fromCode(int i) {
        AppCategory appCategory = byCode.get(i);
        // Codes with no constant, such as 7 or -1, give Unknown rather than null.
        return appCategory == null ? Unknown : appCategory;
    }
}
