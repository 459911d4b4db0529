package com.fensatec.protocol;

import android.app.Activity;
import android.content.Intent;

/** An SDK page that hands its activity and results on. */
public interface IFNActivity {
    Activity getActivity();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
