package com.welrovex.terminal.external;

import java.lang.reflect.Method;

/**
 * Reports bitmap memory to the VM's external allocation accounting (dalvik.system.VMRuntime, reached
 * by reflection). Runtimes without that accounting make it do nothing.
 */
public class VMRuntimeHack {

    private Object runtime;
    private Method trackFree;

    public VMRuntimeHack() {
        try {
            Class<?> vmRuntime = Class.forName("dalvik.system.VMRuntime");
            // getRuntime is static, so it is invoked with no receiver.
            runtime = vmRuntime.getMethod("getRuntime").invoke(null);
            trackFree = vmRuntime.getMethod("trackExternalFree", long.class);
        } catch (Exception ignore) {
            // No external allocation accounting on this runtime.
        }
    }

    public void trackFree(long size) {
        if (trackFree == null) return;
        try {
            // A failure of the call is ignored just like a failed lookup.
            trackFree.invoke(runtime, size);
        } catch (Exception ignore) {
        }
    }
}
