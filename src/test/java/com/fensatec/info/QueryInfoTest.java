/*
 * Calls each query of the info manager and checks the text its callback produces, "success
 * <value>" or "error <code> <message>". Local queries answer at once from role data, the push
 * title and content, or the sub-channel set before privacy consent. The content check goes to the
 * backend and answers later, so the test waits for the result. Queries this build does not offer
 * are expected to fail with code 400 and the query type.
 */
package com.fensatec.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bytedance.hume.readapk.HumeSDK;
import com.fensatec.FNContext;
import com.fensatec.FNSdk;
import com.fensatec.SdkTest;
import com.fensatec.user.FNRoleinfo;

import org.junit.Test;

public class QueryInfoTest extends SdkTest {
    /**
     * Holds the latest callback outcome; reset to null before a backend call so the wait only ends
     * on the new reply.
     */
    private String result;

    /**
     * Extras are read as key/value pairs; an odd count throws ArrayIndexOutOfBoundsException on
     * the last key.
     */
    private QueryParams params(QueryParams.QueryType type, String... extras) {
        QueryParams.Builder builder = new QueryParams.Builder().setType(type).setSDKInfoCallback(new IFNQueryInfoCallback<Object>() {
            @Override
            public void onSuccess(Object value) {
                result = "success " + value;
            }

            @Override
            public void onError(int code, String msg) {
                result = "error " + code + " " + msg;
            }
        });
        for (int i = 0; i < extras.length; i += 2) {
            builder.addExtraParam(extras[i], extras[i + 1]);
        }
        return builder.build();
    }

    @Test
    public void zoneRegionOfTheRole() {
        FNQueryInfoManager manager = FNQueryInfoManager.getInstance();
        // A role with no zone region gives error 401; after a role with ZoneRegion 86 is created,
        // the answer is 86.
        FNSdk.CreateRole(new FNRoleinfo());
        manager.getZoneRegion(params(QueryParams.QueryType.GET_ZONE_REGION));
        assertEquals("error 401 getZoneRegion Error", result);
        FNRoleinfo role = new FNRoleinfo();
        role.ZoneRegion = 86;
        FNSdk.CreateRole(role);
        manager.getZoneRegion(params(QueryParams.QueryType.GET_ZONE_REGION));
        assertEquals("success 86", result);
    }

    @Test
    public void localQueries() {
        FNQueryInfoManager manager = FNQueryInfoManager.getInstance();
        manager.getGoogleDMA(params(QueryParams.QueryType.GET_GOOGLE_DMA));
        // Google DMA is expected to fail with 401 here.
        assertEquals("error 401 getGoogleDMA Error", result);

        manager.getPushInfo(params(QueryParams.QueryType.GET_PUSH_INFO));
        assertTrue(result.startsWith("success ") && result.contains("title=欢迎回来") && result.contains("content=今日活动已开启"));

        // The sub-channel is set before privacy consent, and the ad source name is expected to
        // return it after consent.
        HumeSDK.setChannel("sub01");
        FNContext.getInstance().agreePrivacy();
        manager.getAdSourceName(params(QueryParams.QueryType.AD_SOURCE_NAME));
        assertEquals("success sub01", result);

        // The first argument is null in each case; the error is expected from the query type
        // alone.
        manager.getFbFriends(null, params(QueryParams.QueryType.GET_FB_FRIENDS));
        assertEquals("error 400 Unsupported operation type: GET_FB_FRIENDS", result);
        manager.getShareInfo(null, params(QueryParams.QueryType.GET_SHARE_INFO));
        assertEquals("error 400 Unsupported operation type: GET_SHARE_INFO", result);
        manager.queryInviteInfo(null, params(QueryParams.QueryType.QUERY_INVITE_INFO));
        assertEquals("error 400 Unsupported operation type: QUERY_INVITE_INFO", result);
    }

    @Test
    public void checkMsgContentAtTheBackend() {
        FNQueryInfoManager manager = FNQueryInfoManager.getInstance();
        manager.checkMsgContent(params(QueryParams.QueryType.CHECK_MSG_CONTENT, "content", "一起组队吧"));
        await("check", () -> result != null);
        assertEquals("success 一起组队吧", result);
        result = null;
        // Content the backend flags gives error 402 with the backend's message.
        manager.checkMsgContent(params(QueryParams.QueryType.CHECK_MSG_CONTENT, "content", "出售外挂"));
        await("check", () -> result != null);
        assertEquals("error 402 内容包含敏感词", result);
    }
}
