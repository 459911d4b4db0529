/*
 * A PopupWindow under the account name field that lists the names of the accounts saved on this
 * device. The names are built from UserInfoHelp's list in the same order, so a click at position i
 * refers to getAccountLoginInfoList().get(i); the caller sets the click listener and calls show().
 */
package com.fensatec.game.sdk.account.window;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fensatec.bean.AccountLoginInfo;
import com.fensatec.user.UserInfoHelp;

import java.util.ArrayList;
import java.util.List;

/** The drop-down of the accounts saved on this device, under the account name field. */
public class AccountPopupWindow extends PopupWindow {
    private final View anchor;
    private final ListView listView;
    private final List<AccountLoginInfo> accountLoginInfoList;

    public AccountPopupWindow(Context context, View anchor) {
        super(context);
        this.anchor = anchor;
        // Read once at construction, so accounts saved later don't appear until a new window is
        // built.
        accountLoginInfoList = UserInfoHelp.getInstance().getAccountLoginInfoList();
        List<String> names = new ArrayList<>();
        // Keeps list order, which lets a click position index straight into accountLoginInfoList.
        for (AccountLoginInfo info : accountLoginInfoList) {
            names.add(info.accountName);
        }
        listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
        setContentView(listView);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Outside touches together with focus let a tap outside close the window and let the list
        // take key events.
        setOutsideTouchable(true);
        setFocusable(true);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public List<AccountLoginInfo> getAccountLoginInfoList() {
        return accountLoginInfoList;
    }

    public void show() {
        // The width is taken when the window is shown, not in the constructor, because the anchor
        // only has a width after layout; a 600-pixel field gives a 600-pixel list.
        setWidth(anchor.getWidth());
        showAsDropDown(anchor);
    }
}
