/*
 * Answers simple information queries described by QueryParams, always through the callback inside
 * the params rather than by a return value. One shared instance is reached through getInstance.
 * The FB-friends, share and invite queries are forwarded to a controller set earlier by
 * registerController; without one they report error 400. Zone region, DMA, push info and ad source
 * name are read at once from the user-info or context singletons. checkMsgContent queues a server
 * check through FNMissions and answers when its response handler runs. The locally answered
 * queries return silently when params or its callback is null.
 */
package com.fensatec.info;

import android.app.Activity;
import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.missions.FNMissions;
import com.fensatec.missions.FNResponseHandler;
import com.fensatec.user.FNUserinfo;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FN简单信息查询Api
 */
public class FNQueryInfoManager {
	private static final String TAG = "FNQueryInfoManager";
	/**
	 * Declared volatile so that a reference published inside the lock in getInstance is seen fully
	 * built by threads that only pass the first, unlocked null check.
	 */
	private static volatile FNQueryInfoManager mInstance;
	/**
	 * Static and shared by every caller; it stays null until registerController runs, and the last
	 * registration wins.
	 */
	private static IFNQueryInfoController mController;

	private FNQueryInfoManager() { }

	/**
	 * The second null check inside the lock stops two threads that both passed the first check
	 * from each creating an instance.
	 */
	public static FNQueryInfoManager getInstance(){
		if( mInstance == null ){
			synchronized (FNQueryInfoManager.class) {
				if(mInstance == null){
					mInstance = new FNQueryInfoManager();
				}
			}
		}
		return mInstance;
	}

	/**
	 * 注册 Controller
	 */
	public void registerController(IFNQueryInfoController controller) {
		// Replaces any earlier controller; passing null brings back the error-400 fallback in the
		// forwarding methods.
		mController = controller;
	}

	/**
	 * 获取 FB 好友信息
	 * @param activity 上下文
	 * @param params 请求参数
	 * */
	public void getFbFriends(Activity activity, QueryParams params) {
		if(mController != null) {
			mController.getFbFriends(activity, params);
		}else{
			// With no controller the query is refused, and the message names the requested type,
			// e.g. "Unsupported operation type: GET_FB_FRIENDS".
			IFNQueryInfoCallback callback = params.getCallback();
			if(callback!=null){
				callback.onError(400 ,"Unsupported operation type: " + params.getType());
			}
		}
	}

	/**
	 * 获取用户地区
	 * @param params 请求参数
	 */
	public void getZoneRegion(QueryParams params) {
		if(params==null)return;
		IFNQueryInfoCallback callback = params.getCallback();
		if(callback==null)return;

		try{
			int zoneRegion = FNUserinfo.getInstance().getZoneRegion();
			// A negative region counts as unavailable and falls through to error 401, the same
			// path taken when the lookup throws.
			if(zoneRegion >= 0){
				callback.onSuccess(zoneRegion);
				return;
			}
		}catch (Throwable e){
			e.printStackTrace();
		}
		callback.onError(401, "getZoneRegion Error");
	}

	/**
	 * 获取谷歌渠道 DMA
	 * @param params 请求参数
	 */
	public void getGoogleDMA(QueryParams params) {
		if(params==null)return;
		IFNQueryInfoCallback callback = params.getCallback();
		if(callback==null)return;

		try{
			String dma = FNUserinfo.getInstance().getGoogleDMA();
			// Both null and the empty string count as failure and lead to error 401.
			if(!TextUtils.isEmpty(dma)){
				callback.onSuccess(dma);
				return;
			}
		}catch (Throwable e){
			e.printStackTrace();
		}
		callback.onError(401, "getGoogleDMA Error");
	}

	/**
	 * 获取推送信息
	 * @param params 请求参数
	 */
	public void getPushInfo(QueryParams params) {
		if(params==null)return;
		IFNQueryInfoCallback callback = params.getCallback();
		if(callback==null)return;
		// The value is passed on unchecked, so onSuccess may receive null here.
		callback.onSuccess(FNContext.getInstance().getPushInfo());
	}

	/**
	 * 获取归因渠道名称 adSourceName
	 * @param params 请求参数
	 */
	public void getAdSourceName(QueryParams params) {
		if(params==null)return;
		IFNQueryInfoCallback callback = params.getCallback();
		if(callback==null)return;
		callback.onSuccess(FNContext.getInstance().getAdSourceName());
	}

	/**
	 * 检测文本安全性
	 *
	 * @param params 请求参数
	 */
	public void checkMsgContent(final QueryParams params) {
		if(params==null)return;
		final IFNQueryInfoCallback callback = params.getCallback();
		if(callback==null)return;

		try{
			// A QueryParams made by its Builder always holds a map, so the map itself is not null,
			// though either key may be absent.
			Map<String, String> extraParams = params.getExtraParams();
			String scene = extraParams.get("scene");
			// A missing or empty scene defaults to "2"; content is sent as found, even when null.
			if(TextUtils.isEmpty(scene))scene = "2";
			final String content = extraParams.get("content");
			FNMissions.addMsgCheckMission(scene, content, new FNResponseHandler() {
				@Override
				public void onResponse(boolean success, String msg) throws JSONException {
					String errMsg;
					if(success){
						// The response body is parsed as JSON. Only ret 0 counts as passing, and
						// then the callback gets back the content that was checked. Any other ret,
						// or a missing one read as -1, gives error 402 with the server's msg text
						// or a fixed fallback.
						JSONObject jsonObject = new JSONObject(msg);
						int ret = jsonObject.optInt("ret", -1);
						if(ret==0){
							callback.onSuccess(content);
							return;
						}else{
							errMsg = jsonObject.optString("msg", "response error msg");
						}
					}else{
						errMsg = "response fail";
					}
					callback.onError(402, errMsg);
				}
			});
		}catch (Throwable e){
			// Exceptions raised while reading the params or queuing the mission are reported as
			// error 401.
			e.printStackTrace();
			callback.onError(401, "checkMsgContent Error");
		}
	}

	/**
	 * 获取 分享助力 信息
	 * @param params 请求参数
	 * */
	public void getShareInfo(Activity activity, QueryParams params) {
		// Same pattern as getFbFriends: delegate to the controller, otherwise report error 400 if
		// there is a callback.
		if(mController != null) {
			mController.getShareInfo(activity, params);
		}else{
			IFNQueryInfoCallback callback = params.getCallback();
			if(callback!=null){
				callback.onError(400 ,"Unsupported operation type: " + params.getType());
			}
		}
	}

	/**
	 * 获取邀请信息
	 * @param params 请求参数
	 * */
	public void queryInviteInfo(Activity activity, QueryParams params) {
		if(mController != null) {
			mController.queryInviteInfo(activity, params);
		}else{
			IFNQueryInfoCallback callback = params.getCallback();
			if(callback!=null){
				callback.onError(400 ,"Unsupported operation type: " + params.getType());
			}
		}
	}

}
