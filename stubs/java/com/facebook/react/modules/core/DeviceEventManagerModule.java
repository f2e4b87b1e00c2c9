// Stand-in for React Native's DeviceEventManagerModule: React Native can't run here; only its event emitter type (ReactContext records what is emitted).
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
