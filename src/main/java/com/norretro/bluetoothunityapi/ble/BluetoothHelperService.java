/*
 * Groups characteristics under a service name, skipping any whose name is already present, and
 * stamps each added characteristic with this service's name.
 */
package com.norretro.bluetoothunityapi.ble;

import java.util.LinkedList;

public class BluetoothHelperService {

    private LinkedList<BluetoothHelperCharacteristic> characteristics;
    private String name;

    public BluetoothHelperService(String name) {
        this.characteristics = new LinkedList<>();
        this.name = name;
    }

    public BluetoothHelperService() {
        this.characteristics = new LinkedList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Duplicates are found through BluetoothHelperCharacteristic.equals, so a second
     * characteristic with a name already in the list is dropped. The service name is copied at add
     * time; a later setName does not update characteristics already added.
     */
    public void addCharacteristic(BluetoothHelperCharacteristic characteristic) {
        if (characteristics.contains(characteristic))
            return;
        characteristic.setService(name);
        this.characteristics.add(characteristic);
    }

    public LinkedList<BluetoothHelperCharacteristic> getCharacteristics() {
        return characteristics;
    }

    public boolean equals(Object obj) {
        if (name == null)
            return false;
        if (obj instanceof BluetoothHelperService) {
            return name.equals(((BluetoothHelperService) obj).name);
        } else
            return false;
    }
}
