package com.melvirel.health.stubs;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a glucose meter named "Bioland-BGM" (a device): the app's time-sync packet (0x5A,
 * type 0x0A, number 0) gets the info frame (type 0x00: product code 0x01 and the serial number
 * from byte 8, 9 bytes longer than the serial number, or 10 bytes without one); the app's answer
 * to it gets the result frame (type 0x03: the synced date in bytes 3-7, mg/dL in bytes 9-10 low
 * first) and the end frame (type 0x05).
 */
public class GlucoseMeter extends Meter {

    private final int mgPerDl;
    private final String serialNumber;
    private byte[] syncedTime = new byte[5];

    /**
     * @param serialNumber nine characters (an 18-byte info frame) or six (15 bytes), or null for a
     *                     meter of the protocol without one
     */
    public GlucoseMeter(String mac, int mgPerDl, String serialNumber) {
        super("Bioland-BGM", mac);
        this.mgPerDl = mgPerDl;
        this.serialNumber = serialNumber;
    }

    @Override
    protected void onSubscribed() {
    }

    @Override
    protected void onWrite(byte[] command) {
        if (command.length < 9 || command[0] != 0x5A) {
            return;
        }
        if (command[1] == 0x0A && command[2] == 0) {
            System.arraycopy(command, 3, syncedTime, 0, 5);
            byte[] info = frame(0x00, serialNumber == null ? 10 : serialNumber.length() + 9);
            info[4] = 0x01;
            if (serialNumber != null) {
                System.arraycopy(serialNumber.getBytes(StandardCharsets.US_ASCII), 0, info, 8, serialNumber.length());
            }
            send(sealed(info));
        } else {
            byte[] result = frame(0x03, 12);
            System.arraycopy(syncedTime, 0, result, 3, 5);
            result[9] = (byte) mgPerDl;
            result[10] = (byte) (mgPerDl >> 8);
            send(sealed(result));
            send(sealed(frame(0x05, 4)));
        }
    }
}
