package com.fensatec.login;

import com.fensatec.notifier.FNLoginNotifier;

/** A login channel, registered with FNLoginManager under its login type. */
public interface IFNChannelLogin {
    void Login(FNLoginNotifier loginNotifier);

    void Bind(FNLoginNotifier loginNotifier);

    void clearCache();

    IFNChannelLogin getNewInstance();
}
