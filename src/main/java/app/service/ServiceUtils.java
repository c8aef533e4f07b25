/*
 * Stops JxTunnelService and JxTunnelSpeedService through explicit Intents; stopping a service that
 * is not running does nothing.
 */
package app.service;

import android.content.Context;
import android.content.Intent;

import dev.dalvidor.nexttunnel.core.JxTunnelService;
import dev.dalvidor.nexttunnel.core.JxTunnelSpeedService;

public final class ServiceUtils {
    // Stops the app's two foreground services.
    public static void stopService(Context context) {
        context.stopService(new Intent(context, JxTunnelService.class));
        context.stopService(new Intent(context, JxTunnelSpeedService.class));
    }
}
