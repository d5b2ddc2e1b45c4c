package com.sydarex.emoji.keyboard.theme.activity;

import android.content.Context;

import com.sydarex.emoji.keyboard.theme.utils.AppUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Makes this an ad-free build: the one flag that such a build changes. Used with
 * instrumentedPackages = "com.sydarex.emoji.keyboard.theme.utils".
 */
@Implements(AppUtils.class)
public class AdFree {
    @Implementation
    protected static boolean isAdFree(Context context) {
        return true;
    }
}
