package com.melvirel.health.stubs;

import java.util.Arrays;

/**
 * Stand-in for a "Bioland-BPM" blood-pressure meter (a device): once the app has written its
 * command and subscribed, it sends a measuring frame (type 0x02, 8 bytes) and the result frame
 * (type 0x03, 14 bytes: systolic in bytes 9-10 low first, diastolic in 11, pulse in 12), whole or
 * in two chunks.
 */
public class BloodPressureMeter extends Meter {

    private final int systolic;
    private final int diastolic;
    private final int pulse;
    private final boolean inChunks;
    private boolean commanded;

    public BloodPressureMeter(String mac, int systolic, int diastolic, int pulse, boolean inChunks) {
        super("Bioland-BPM", mac);
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.pulse = pulse;
        this.inChunks = inChunks;
    }

    @Override
    protected void onWrite(byte[] command) {
        commanded = command.length > 0 && command[0] == 0x5A;
    }

    @Override
    protected void onSubscribed() {
        if (!commanded) {
            return;
        }
        byte[] measuring = frame(0x02, 8);
        measuring[5] = (byte) systolic;
        measuring[6] = (byte) (systolic >> 8);
        send(sealed(measuring));

        byte[] result = frame(0x03, 14);
        result[9] = (byte) systolic;
        result[10] = (byte) (systolic >> 8);
        result[11] = (byte) diastolic;
        result[12] = (byte) pulse;
        sealed(result);
        if (inChunks) {
            send(Arrays.copyOfRange(result, 0, 10));
            send(Arrays.copyOfRange(result, 10, 14));
        } else {
            send(result);
        }
    }
}
