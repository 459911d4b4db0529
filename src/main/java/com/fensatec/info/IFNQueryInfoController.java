package com.fensatec.info;

import android.app.Activity;

/** The queries another module answers, once it registers a controller. */
public interface IFNQueryInfoController {
    void getFbFriends(Activity activity, QueryParams params);

    void getShareInfo(Activity activity, QueryParams params);

    void queryInviteInfo(Activity activity, QueryParams params);
}
