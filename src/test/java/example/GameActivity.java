/*
 * Builds the whole screen in code: a vertical column with the status text on top, then one button
 * per SDK call, each wired to a Runnable that calls a singleton manager or a static FNSdk method.
 * Results come back through the SDK's callbacks and go to report, which logs them and replaces the
 * status text, so the screen shows only the latest outcome. Focus changes of the activity are
 * passed on to FNContext.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatec.FNContext;
import com.fensatec.FNSdk;
import com.fensatec.callback.IFNCallback;
import com.fensatec.info.FNQueryInfoManager;
import com.fensatec.info.IFNQueryInfoCallback;
import com.fensatec.info.QueryParams;
import com.fensatec.login.FNLoginManager;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.FNPurchaseManager;
import com.fensatec.share.FNShareManager;
import com.fensatec.share.IFNShareCallback;
import com.fensatec.share.ShareParams;
import com.fensatec.user.FNRoleinfo;

import org.json.JSONObject;

import java.util.Collections;

/**
 * The example game's launcher activity: a button for each game-facing call; each result is shown
 * as the last line of the status text.
 */
public class GameActivity extends Activity {
    /**
     * Public so ExampleGameTest can poll it; each reported line starts with a fixed prefix such as
     * "login: success" or "pay: success", which the test matches with startsWith.
     */
    public TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        // Added before any button, so the status line stays first in the column.
        root.addView(status);
        addButton(root, "登录", this::login);
        addButton(root, "支付", this::pay);
        // The share carries only a "contents" entry; its outcome arrives later through the
        // callback, not as a return value.
        addButton(root, "分享", () -> FNShareManager.getInstance().share(this,
                new ShareParams(Collections.singletonMap("contents", "快来一起玩"), new IFNShareCallback() {
                    @Override
                    public void onSuccess() {
                        report("share: success");
                    }

                    @Override
                    public void onFailed() {
                        report("share: failed");
                    }
                })));
        // This button and the next three report nothing to the status line, so their effect is not
        // visible on screen.
        addButton(root, "客服", () -> FNSdk.ShowCustomerService("", new JSONObject()));
        // role(1) and role(2) differ only in level, so LevelUp describes the same role that
        // CreateRole made, now at level 2.
        addButton(root, "创建角色", () -> FNSdk.CreateRole(role(1)));
        addButton(root, "升级", () -> FNSdk.LevelUp(role(2)));
        addButton(root, "完成引导", FNSdk::GuideFinish);
        // The success text is built from the result's toString; the test expects it to start with
        // "query: {" and to contain title=欢迎回来.
        addButton(root, "推送信息", () -> FNQueryInfoManager.getInstance().getPushInfo(new QueryParams.Builder()
                .setType(QueryParams.QueryType.GET_PUSH_INFO)
                .setSDKInfoCallback(new IFNQueryInfoCallback<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        report("query: " + result);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        report("query: error " + code);
                    }
                }).build()));
        setContentView(root);
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        super.onTopResumedActivityChanged(isTopResumedActivity);
        // Called after super so the platform's own handling runs first.
        FNContext.getInstance().onTopResumedActivityChanged(isTopResumedActivity);
    }

    private void addButton(LinearLayout root, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        // The clicked view is ignored; each button only runs its action.
        button.setOnClickListener(v -> action.run());
        root.addView(button);
    }

    private void report(String line) {
        Log.i("ExampleGame", line);
        // setText replaces the earlier text rather than appending, so a later outcome hides an
        // earlier one.
        status.setText(line);
    }

    /**
     * Zone "1", role id "r1001" and region 86 are fixed; only the level changes between calls.
     */
    private static FNRoleinfo role(int level) {
        FNRoleinfo role = new FNRoleinfo();
        role.ZoneId = "1";
        role.RoleId = "r1001";
        role.Level = level;
        role.ZoneRegion = 86;
        return role;
    }

    private void login() {
        FNLoginManager.getInstance().Login(new FNLoginNotifier() {
            @Override
            public void onSuccess(FNLoginUserinfo userinfo) {
                // The SDK's user id follows the prefix, so the test's "login: success" check
                // passes whatever id is given.
                report("login: success " + userinfo.fnUid);
            }

            @Override
            public void onCancel() {
                report("login: cancel");
            }

            @Override
            public void onFailed(String errorCode, String errorMsg) {
                report("login: failed " + errorCode + " " + errorMsg);
            }
        });
    }

    private void pay() {
        FNOrderInfo order = new FNOrderInfo();
        order.Pid = "gem_60";
        order.Title = "60钻石";
        order.Desc = "60 gems";
        order.ContentType = "gem";
        order.Amount = 600;
        FNPurchaseManager.getInstance().Pay(order, new IFNCallback<FNOrderResult>() {
            @Override
            public void onSuccess(FNOrderResult result) {
                report("pay: success " + result.orderid);
            }

            @Override
            public void onError(int errorCode, String message) {
                report("pay: error " + message);
            }

            @Override
            public void onCancel() {
                report("pay: cancel");
            }
        });
    }
}
