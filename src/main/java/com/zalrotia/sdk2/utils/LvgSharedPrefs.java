package com.zalrotia.sdk2.utils;

import net.orange_box.storebox.annotations.type.FilePreferences;

/**
 * StoreBox preferences of the sdk2 screens (file "LVG_SHARED_PREFS"). No value is kept yet.
 */
@FilePreferences("LVG_SHARED_PREFS")
public interface LvgSharedPrefs {
}
