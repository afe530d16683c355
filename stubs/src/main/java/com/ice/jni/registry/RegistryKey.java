/*
 * Stand-in for a key of the Windows registry (com.ice.jni.registry): the
 * registry it belongs to has no keys, so it has no subkeys and no values.
 */
package com.ice.jni.registry;

public class RegistryKey {
    String name;

    RegistryKey(String name) {
        this.name = name;
    }

    public RegistryKey openSubKey(String subKey) {
        throw new IllegalArgumentException("Registry key " + name + "\\" + subKey + " does not exist");
    }

    public String getDefaultValue() {
        throw new IllegalArgumentException("Registry key " + name + " has no default value");
    }

    public String getStringValue(String valueName) {
        throw new IllegalArgumentException("Registry key " + name + " has no value " + valueName);
    }

    public int getNumberSubkeys() {
        return 0;
    }

    public String regEnumKey(int index) {
        throw new IllegalArgumentException("Registry key " + name + " has no subkey " + index);
    }
}
