package example;

import static org.junit.Assert.assertTrue;

import com.fensatec.SdkTest;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * The example game played through: its application starts the SDK against the backend stand-in,
 * then login (phone code), pay (sandbox), share and a query, one printed line a step.
 */
@Config(application = ExampleApp.class)
public class ExampleGameTest extends SdkTest {
    /**
     * The game's manifest settings go into Robolectric's package manager, which exists only once
     * Robolectric has made the application; so the application starts again once they are there.
     */
    @Override
    protected void start() {
        setMeta("FN_LOGIN_METHODS", "TEL,PASSWORD,WX");
        setMeta("FN_GAME_PLATFORM", "Official");
        app.onCreate();
    }

    private static void step(GameActivity game, String name, String expected) {
        await(name, () -> game.status.getText().toString().startsWith(expected));
        System.out.println("[example] " + name + ": passed (" + game.status.getText() + ")");
    }

    @Test
    public void playTheGame() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        tap(withText(game.getWindow().getDecorView(), "登录"));
        phoneLogin(open(AccountTabActivity.class), "13800000001");
        step(game, "login", "login: success");

        paySandboxPaid(game);
        step(game, "pay", "pay: success");

        installWeChat();
        tap(withText(game.getWindow().getDecorView(), "分享"));
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        weChatReplies(resp);
        step(game, "share", "share: success");

        tap(withText(game.getWindow().getDecorView(), "推送信息"));
        step(game, "query", "query: {");
        assertTrue(game.status.getText().toString().contains("title=欢迎回来"));
    }
}
