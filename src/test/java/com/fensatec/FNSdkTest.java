/*
 * Checks that the game's role events are stored in order. Creating a role saves the zone and role
 * ids and reaches the providers. A level-up updates the kept role's level, and finishing the guide
 * sends a quest event with empty fields.
 */
package com.fensatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.user.FNUserinfo;

import org.junit.Test;

import example.GameActivity;

public class FNSdkTest extends SdkTest {

    @Test
    public void roleEventsKeepTheRoleAndTellTheProviders() {
        GameActivity game = startGame();
        tap(withText(game.getWindow().getDecorView(), "创建角色"));
        // These are the ids of the game's sample role, written by FNUserinfo.setRoleinfo.
        assertEquals("1", SharedPreUtil.getString(app, "zoneId", ""));
        assertEquals("r1001", SharedPreUtil.getString(app, "roleId", ""));
        assertTrue(logged("onEventCreateGameRole(r1001)"));
        tap(withText(game.getWindow().getDecorView(), "升级"));
        // The role kept in FNUserinfo shows the new level 2.
        assertEquals(2, FNUserinfo.getRoleinfo().Level);
        assertTrue(logged("onEventUpdateLevel(2)"));
        tap(withText(game.getWindow().getDecorView(), "完成引导"));
        // The quest event's text fields are empty, with 0 and true in between.
        assertTrue(logged("onEventQuest(, , , 0, true, )"));
    }
}
