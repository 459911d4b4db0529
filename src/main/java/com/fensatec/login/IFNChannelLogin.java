package com.fensatec.login;

import com.fensatec.notifier.FNLoginNotifier;

/** A login channel, registered with FNLoginManager under its login type. */
public interface IFNChannelLogin {
    void Login(FNLoginNotifier loginNotifier);

    /** Binding this channel to the logged-in account; none of this module's channels binds. */
    default void Bind(FNLoginNotifier loginNotifier) {
    }

    default void clearCache() {
    }

    /** A channel keeps no per-login state, so the shared instance serves. */
    default IFNChannelLogin getNewInstance() {
        return this;
    }
}
