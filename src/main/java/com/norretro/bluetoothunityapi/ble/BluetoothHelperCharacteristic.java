/*
 * Holds one characteristic's name, the name of its owning service and a list of descriptor
 * strings; BluetoothHelperService fills in the service name when the characteristic is added to
 * it.
 */
package com.norretro.bluetoothunityapi.ble;

import java.util.LinkedList;

public class BluetoothHelperCharacteristic {

    private String service;
    private LinkedList<String> descriptors;
    private String name;

    public BluetoothHelperCharacteristic() {
        descriptors = new LinkedList<>();
    }

    public BluetoothHelperCharacteristic(String name) {
        descriptors = new LinkedList<>();
        this.name = name;
    }

    public void addDescriptor(String descriptor) {
        descriptors.add(descriptor);
    }

    public LinkedList<String> getDescriptors() {
        return descriptors;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Equal only when both names match; a null name makes this false even for the same object, so
     * LinkedList.contains never finds a characteristic whose name is null.
     */
    public boolean equals(Object obj) {
        if (name == null)
            return false;
        if (obj instanceof BluetoothHelperCharacteristic) {
            return name.equals(((BluetoothHelperCharacteristic) obj).name);
        } else
            return false;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getService() {
        return service;
    }
}
