package com.fensatec.purchase;

import com.fensatec.callback.IFNCallback;

import java.util.Map;
import java.util.TreeMap;

/** The game's pay call and the registered pay channels, by pay type. */
public class FNPurchaseManager {
    private static final FNPurchaseManager INSTANCE = new FNPurchaseManager();

    private final Map<Integer, IFNPurchaseChannel> channels = new TreeMap<>();

    public static FNPurchaseManager getInstance() {
        return INSTANCE;
    }

    public void registerPurchaseChannel(int payType, IFNPurchaseChannel channel) {
        channels.put(payType, channel);
    }

    public Map<Integer, IFNPurchaseChannel> getPurchaseChannels() {
        return channels;
    }

    /** Shows the registered purchase view for the order. */
    public void Pay(FNOrderInfo orderInfo, IFNCallback<FNOrderResult> callback) {
        IFNPurchaseView view = FNPurchaseViewManager.getInstance().getPurchaseView();
        if (view == null) {
            callback.onError(-1, "no purchase view");
            return;
        }
        view.PayView(orderInfo, callback);
    }
}
