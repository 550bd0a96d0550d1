/*
 * Passes a named event and its payload to JavaScript through React Native's device event emitter
 * module.
 */
package com.galmetra.gradeasy;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class EventEmitterUtil {
    public static void sendEvent(ReactContext context, String eventName, Object payload) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, payload);
    }
}
