/*
 * A file notification service that does no work: each intent it handles just stops the service,
 * and its constructor passes null for all four superclass arguments.
 */
package com.dorderio.dynamic;

import android.content.Intent;

import com.dorderio.app.network.FileNotificationService;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class VideoAssemblyService extends FileNotificationService {

    public VideoAssemblyService() {
        super(null, null, null, null);
    }

    @Override
    public void handleIntent(Intent intent) {
        stopSelf();
    }

    public static final Companion COMPANION = new Companion(null);
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {}
    }
}
