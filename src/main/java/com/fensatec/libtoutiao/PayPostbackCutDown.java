/*
 * Reports purchases to GameReportHelper after delays chosen by the server. A server response
 * (onResponse) or GameConf.delayPayList (onLogin) supplies a JSON array of delayed payments, and
 * parsePayList turns it into a queue of ReportPayInfo. startTimer schedules handleReport on the
 * background handler after the head entry's ttl. handleReport takes the head, arms the timer for
 * the next entry at once, and posts postbackPay. postbackPay reports a checkout, sleeps 3 to 7
 * seconds, reports the purchase and then tells the server the entry was reported. The queue field
 * is shared by all these steps.
 */
package com.fensatec.libtoutiao;

import android.util.Log;

import com.bytedance.applog.game.GameReportHelper;
import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.conf.GameConf;
import com.fensatec.missions.FNMissions;
import com.fensatec.missions.FNResponseHandler;

import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayPostbackCutDown implements FNResponseHandler {
    private final static String Tag = "TouTiaoPay";

    /**
     * Null until a non-empty list is parsed; each such parse replaces it with a new queue.
     */
    private ArrayBlockingQueue<ReportPayInfo> postbackList;
    @Override
    public void onResponse(boolean success, String msg) throws JSONException {
        Log.d(Tag,"onResponse:" + msg);
        // The delay_pay_list array is read only when ret is 0; a missing ret makes getInt throw
        // JSONException.
        JSONObject jsonObject = new JSONObject(msg);
        int ret = jsonObject.getInt("ret");
        if(ret != 0){
            Log.d(Tag,"do not need postback");
            return;
        }
        JSONArray delayArr = jsonObject.getJSONArray("delay_pay_list");
        parsePayList(delayArr);
        startTimer();
    }

    public void onLogin(){
        Log.d(Tag,"onLogin:");
        // GameConf.delayPayList serves as a one-time handoff: it is cleared after scheduling, so a
        // later login does not queue the same list again.
        if(GameConf.delayPayList == null || GameConf.delayPayList.length() == 0){
            Log.d(Tag,"onLogin: length 0");
            return;
        }
        parsePayList(GameConf.delayPayList);
        startTimer();
        GameConf.delayPayList = null;

    }

    public void parsePayList(JSONArray delayArr) {
        FNLog.d(Tag, "parsePayList >>");
        if (delayArr == null)
            return;

        Log.d(Tag,"parsePayList: length " + delayArr.length());
        if(delayArr.length() == 0) {
            return;
        }

        // The capacity equals the array length, so put never has to wait. Elements that fail to
        // parse are skipped and leave unused room.
        postbackList = new ArrayBlockingQueue<ReportPayInfo>(delayArr.length());

        for (int i = 0; i < delayArr.length(); ++i) {
            try {
                JSONObject payObj = delayArr.getJSONObject(i);
                // Missing keys fall back to empty strings, to 0 for report_id and amount, and to
                // "0" for paymethod.
                String contentType = payObj.has("content_type") ? payObj.getString("content_type") : "";
                String title = payObj.has("title") ? payObj.getString("title") : "";
                String pid = payObj.has("pid") ? payObj.getString("pid") : "";
                int reportId = payObj.has("report_id") ? payObj.getInt("report_id") : 0;
                int amount = payObj.has("amount") ? payObj.getInt("amount") : 0;
                // ttl arrives in seconds and is kept in milliseconds, e.g. 30 becomes 30000. A
                // missing ttl gives 0, which startTimer handles at once.
                int ttl = payObj.has("ttl") ? payObj.getInt("ttl") * 1000 : 0;
                String paymethod = payObj.has("paymethod") ? payObj.getString("paymethod") : "0";
                ReportPayInfo payInfo = new ReportPayInfo(reportId, contentType, title, pid, paymethod, amount, ttl);
                postbackList.put(payInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void startTimer() {
        Log.d(Tag,"startTimer: ");
        if(postbackList == null || postbackList.size() == 0){
            Log.d(Tag,"startTimer: postbackList length 0");
            return;
        }

        // peek leaves the head in the queue for handleReport to take. Each ttl is counted from
        // when the previous entry was handled, so ttls of 10 and 5 report at about 10 s and 15 s.
        ReportPayInfo reportPayInfo = postbackList.peek();
        // A zero ttl calls handleReport directly on the calling thread, and that calls startTimer
        // again. A run of zero-ttl entries is therefore all taken in one chain.
        if(reportPayInfo.Ttl <= 0){
            Log.d(Tag,"startTimer: ttl < 0");
            handleReport();
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Log.d(Tag,"startTimer postbackPay 2");
                handleReport();
            }
        };

        Log.d(Tag,"startTimer: " + reportPayInfo.toString());

        FNContext.getInstance().getBgThreadHandler().postDelayed(r,  reportPayInfo.Ttl);
    }

    public void handleReport() {
        Log.d(Tag,"handleReport() ");
        // Returns quietly if the timer fires after the queue has been emptied.
        if (postbackList.size() == 0) {
            Log.d(Tag,"handleReport size 0");
            return;
        }


        try {
            final ReportPayInfo first = postbackList.take();
            // The next timer is armed before the report is posted, so the next entry's delay
            // starts now rather than after postbackPay's sleep.
            startTimer();
            FNContext.getInstance().getBgThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    Log.d(Tag,"handleReport postbackPay, " + first.toString());
                    postbackPay(first);
                }
            });


        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    public void postbackPay(ReportPayInfo firstReportInfo) {
        Log.d(Tag,"postbackPay, report order:" + firstReportInfo.toString());
        // Integer division of the stored amount, e.g. 1999 becomes 19; the server report at the
        // end gets the undivided Amount.
        int amount = firstReportInfo.Amount / 100;
        postbackTTOrder(firstReportInfo,amount);
        Log.d(Tag,"postbackPay, report order finished :" + firstReportInfo.toString());
        Random rand = new Random();
        // nextInt(5) returns 0 to 4, so the interval is 3 to 7 seconds, e.g. 2 gives 5 s, or 5000
        // ms. The sleep runs on the background handler's thread, so other work posted there waits
        // until it ends.
        long interval =  rand.nextInt(5) + 3;
        long intervalms = 1000 * interval;

        //随机延迟3到7秒
        try {
            Thread.sleep(intervalms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(Tag,"postbackPay, sleep finished  report pay :" + firstReportInfo.toString());
        postbackTTPay(firstReportInfo,amount);
        Log.d(Tag,"postbackPay, report pay finished  report to server :" + firstReportInfo.toString());

        FNMissions.reportPayPostbackMission(firstReportInfo.Amount, firstReportInfo.ReportId);
    }

    public void postbackTTOrder(ReportPayInfo firstReportInfo,int amount){
        Log.d(Tag,"postbackTTOrder:" + firstReportInfo.toString());
        // Both GameReportHelper events are posted to the UI thread handler. The checkout is posted
        // before the sleep and the purchase after it, so they reach the UI queue in that order.
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.d(Tag,"postbackTTOrder run:" + firstReportInfo.toString());
                GameReportHelper.onEventCheckOut(firstReportInfo.ContentType,firstReportInfo.Title,firstReportInfo.Pid,1,true, "", "", true, amount);
            }
        });
    }
    public void postbackTTPay(ReportPayInfo firstReportInfo,int amount){
        Log.d(Tag,"postbackTTPay:" + firstReportInfo.toString());
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.d(Tag,"postbackTTPay run:" + firstReportInfo.toString());
                // Uses the paymethod from the server entry and the "¥" currency label.
                GameReportHelper.onEventPurchase(firstReportInfo.ContentType,firstReportInfo.Title,firstReportInfo.Pid,1,firstReportInfo.Paymethod,"¥",true, amount);
            }
        });
    }
}
