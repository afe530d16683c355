/*
 * Stand-in for the Windows registry over JNI (com.ice.jni.registry), which is
 * not served for this machine. It is a registry with no keys: every lookup
 * fails, as it would where a key is missing, and the callers catch that.
 */
package com.ice.jni.registry;

public class Registry {
    public static final RegistryKey HKEY_CLASSES_ROOT = new RegistryKey("HKEY_CLASSES_ROOT");
    public static final RegistryKey HKEY_CURRENT_USER = new RegistryKey("HKEY_CURRENT_USER");
    public static final RegistryKey HKEY_LOCAL_MACHINE = new RegistryKey("HKEY_LOCAL_MACHINE");
}
