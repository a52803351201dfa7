/*
 * Throws SecurityException unless the VIN is 17 uppercase letters or digits without I, O or Q, and
 * the serial is 1–100 allowed characters other than "unknown".
 */
package ru.tormetix.activation.pilot;

final class DeviceIdentity {
    static void validate(String vin,String serial){
        if(vin==null||!vin.matches("[A-HJ-NPR-Z0-9]{17}"))throw new SecurityException("Invalid VIN");
        if(serial==null||!serial.matches("[A-Za-z0-9._:-]{1,100}")||"unknown".equalsIgnoreCase(serial))throw new SecurityException("Device binding mismatch");
    }
}
