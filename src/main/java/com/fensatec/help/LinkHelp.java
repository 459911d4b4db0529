/*
 * Handles incoming deep links and builds outgoing web links. receiveIntent accepts an intent whose
 * URI carries source=uid, records a pending "uid" task in the static taskList, and calls
 * checkTask. checkTask opens a browser page built from the saved fnUid, zoneId and roleId once all
 * three are stored, then drops the task. If a value is missing, the task stays pending for a later
 * checkTask call. openLink assembles a /box/links URL from the current user, role, device and
 * locale plus the caller's parameters, and opens it in LinkActivity or the system browser.
 */
package com.fensatec.help;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.fensatec.FNAdjustInfo;
import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.link.LinkActivity;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LinkHelp {

    private final static String TAG=LinkHelp.class.getSimpleName();

    public final static String TASK_SOURCE_UID="uid";

    /**
     * Names of pending tasks, created lazily by whichever method runs first. Each name is held at
     * most once, because receiveIntent checks contains before adding.
     */
    private static List<String> taskList;

    /** 接收跳转intent */
    public static void receiveIntent(Context context, Intent intent){
        if(intent==null){
            return;
        }
        String dataString=intent.getDataString();

        FNLog.i(TAG, "dataString:" + dataString);

        Uri dataUri=intent.getData();
        if(dataUri==null){
            return;
        }
        String query=dataUri.getQuery();/*[source=uid]*/
        FNLog.i(TAG, "query:" + query);

        String source=dataUri.getQueryParameter("source");/*[uid]*/
        FNLog.i(TAG, "source:" + source);

        // Only a URI whose query has source=uid is handled. A different or missing source returns
        // without recording anything.
        if(!TASK_SOURCE_UID.equals(source)){
            return;
        }
        if(taskList==null){
            taskList=new ArrayList<>();
        }

        // A repeat link that arrives while the uid task is still pending is ignored, and checkTask
        // is not called again.
        if(taskList.contains(TASK_SOURCE_UID)){
            return;
        }
        taskList.add(TASK_SOURCE_UID);

        checkTask(context,TASK_SOURCE_UID);
    }

    /** 检测TASK */
    public static void checkTask(Context context,String taskName){
        FNLog.d(TAG,"checkTask >> taskName:"+taskName);

        if(taskList==null){
            taskList=new ArrayList<>();
        }

        // Only a pending task does anything, so calling checkTask before receiveIntent has
        // recorded the task returns at once.
        if(!taskList.contains(taskName)){
            return;
        }

        if(TASK_SOURCE_UID.equals(taskName)){
            String fnUid= SharedPreUtil.getString(context,"fnUid","");
            String zoneId=SharedPreUtil.getString(context,"zoneId","");
            String roleId=SharedPreUtil.getString(context,"roleId","");

            // The task stays in taskList on this path, so a later checkTask call can complete it
            // once all three values are stored.
            if(TextUtils.isEmpty(fnUid)||TextUtils.isEmpty(zoneId)||TextUtils.isEmpty(roleId)){
                FNLog.w(TAG,"checkTask >> 存在空值 fnUid:"+fnUid+" zoneId:"+zoneId+" roleId:"+roleId);
                return;
            }

            String cgiPrefix=FNUtils.getApplicationMetaData("FN_CGI_PREFIX");
            String appId=FNUtils.getApplicationMetaData("FN_APP_ID");


            // For example, prefix P, appId A, fnUid 7, roleId 9 and zoneId 3 give
            // "P/box/app/direct?appid=A&fn_uid=7&roleid=9&zoneid=3".
            String mainUrl=cgiPrefix+"/box/app/direct?appid="+appId+"&fn_uid="+fnUid+"&roleid="+roleId+"&zoneid="+zoneId;

            FNUtils.jumpBrowser(context,mainUrl);

            // The task is removed only after the browser is opened, so each received link opens
            // the page at most once.
            taskList.remove(TASK_SOURCE_UID);
        }else{
            FNLog.w(TAG,"checkTask >> 暂不支持此任务");
        }
    }

    /** 打开链接: {FN_CGI_PREFIX}/box/links?参数 */
    public static void openLink(String scene,boolean innerBrowser,Map<String,String> mapParams, IFNCallback<Boolean> callback){
        FNLog.d(TAG,"openLink >> scene:"+scene+" inApp:"+innerBrowser+" extend:"+mapParams+" callback:"+callback);
        // A null or empty scene reports error -1 and builds no URL.
        if(TextUtils.isEmpty(scene)){
            if(callback!=null){
                callback.onError(-1,"scene is empty");
            }
            return;
        }

        Map<String,String> args=new HashMap<>();/*拼接路由参数*/

        args.put("fnUid",FNUserinfo.getInstance().FnUid);
        args.put("zoneId",FNUserinfo.getRoleinfo().ZoneId);
        args.put("roleId",FNUserinfo.getRoleinfo().RoleId);
        args.put("lang", FNUtils.getLanguage());
        args.put("appid",FNUtils.getApplicationMetaData("FN_APP_ID"));
        args.put("wv","1");
        args.put("tz", FNUtils.getTimeZone());
        args.put("adjustid", FNAdjustInfo.getAdjustId());
        args.put("model", Build.MODEL.trim());
        args.put("manufacturer", Build.MANUFACTURER);
        args.put("deviceid",FNUserinfo.getInstance().getDeviceId());
        args.put("os","android");
        args.put("osVersion",Build.VERSION.RELEASE);
        args.put("zoneRegion",String.valueOf(FNUserinfo.getRoleinfo().getZoneRegion()));


        args.put("scene",scene);

        // The caller's entries are merged last, so any key they share with the defaults above,
        // including "scene", takes the caller's value.
        args.putAll(mapParams);/*合并额外参数*/

        String cgiPrefix=FNUtils.getApplicationMetaData("FN_CGI_PREFIX");
        StringBuilder builder =new StringBuilder(cgiPrefix+"/box/links");

        // Without a '?', the builder gains a trailing '/' and then '?': "P/box/links" becomes
        // "P/box/links/?". If the prefix already holds a '?', a '&' is appended unless the '?' is
        // the last character.
        int index=builder.lastIndexOf("?");
        if(index==-1){/*结尾无参数*/
            index=builder.lastIndexOf("/");
            if(index!=builder.length()-1){/*结尾无'/'*/
                builder.append("/");
            }
            builder.append("?");
        }else{/*后面存在参数*/
            if(index!=builder.length()-1){
                builder.append("&");
            }
        }

        Set<String> keys=args.keySet();
        // The keys come from a HashMap, so parameter order is not fixed. Each pair is followed by
        // '&'. Each value is URL-encoded; if encoding fails, the raw value is used.
        for(String key:keys){
            String value=args.get(key);
            try {
                value=URLEncoder.encode(value,"UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            builder.append(key+"="+value+"&");
        }

        String mainUrl=builder.toString();

        FNLog.d(TAG,"openLink >> mainUrl:"+mainUrl);

        Activity activity= FNContext.getInstance().getGameActivity();
        if(innerBrowser){/*游戏内跳转*/
            // For the in-game browser, the callback goes to LinkActivity to report the result. For
            // the system browser, success is reported right after startActivity returns.
            LinkActivity.launch(activity,mainUrl,callback);
        }else{/*调用系统浏览器*/
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mainUrl)));
            if(callback!=null){
                callback.onSuccess(true);
            }
        }
    }

}
