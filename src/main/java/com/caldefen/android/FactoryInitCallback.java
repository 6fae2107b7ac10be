package com.caldefen.android;

import android.content.Context;
import android.os.Looper;

import com.caldefen.android.vguard.VGuardFactory;

public final class FactoryInitCallback extends VGuardFactory.Callback {
    private VGuardFactory factory;
    private Context context;
    private VGuardFactory.Builder builder2;

    public FactoryInitCallback(VGuardFactory vGuardFactory, Context context, VGuardFactory.Builder builder, Context context2, VGuardFactory.Builder builder2) {
        vGuardFactory.super(context, builder, (byte) 0);
        this.factory = vGuardFactory;
        this.context = context2;
        this.builder2 = builder2;
    }

    @Override
    public final void success() {
        if (VGuardFactory.checkTroubleshootingId(factory, context, builder2)) {
            VGuardFactory.debug = builder2 != null && VGuardFactory.Builder.isDebugable(builder2);
            Looper.prepare();
            CrashHandler.Options options = new CrashHandler.Options(context);
            options.reportAlways = true;
            options.killOnCrash = true;
            if (builder2 != null) {
                options.activityClassName = VGuardFactory.Builder.firstActivityClassName(builder2);
            }
            // The crash handler is built before VGuardImpl.start, with reporting forced and a kill
            // on crash.
            factory.core = new CrashHandler(options);
            VGuardImpl.start(context, builder2);
            Looper.loop();
        }
    }
}
