/*
 * Runs a share; FNShareManager passes it every share while it is registered.
 */
package com.fensatec.share;

import android.app.Activity;

public interface IFNShareController {
    void share(Activity activity, ShareParams params);
}
