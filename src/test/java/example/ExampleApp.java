package example;

import android.app.Application;

import com.fensatec.FNContext;

/** The example game's application: its one call into the SDK at start. */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FNContext.getInstance().init(this);
    }
}
