/*
 * Holds the last known state of one Erv unit that belongs to a BleDevice and is identified by an
 * integer id. Most of that state arrives as a packed 16-bit status word. setStatus unpacks it into
 * on/off flags, speed and model, and stamps it with the current time. Speed, maximum speed level
 * and error code can also be set directly, and the getters return the stored fields unchanged.
 */
package com.cynorix.isd.uno_next.ble;

public class Erv {
    private String TAG = Erv.class.toString();

    private BleDevice mBleDevice = null;
    private int id;
    private int error;
    private long lastUpdateTime;
    private int speed;
    private int maxSpeedLevel;
    private byte model;
    private boolean power;
    private boolean bypass;
    private boolean internal;
    private boolean neg_ion;
    private boolean uv;
    private boolean heater;

    private final static short STATUS_POWER_MASK        = 0b0000000000000001;
    private final static short STATUS_BYPASS_MASK       = 0b0000000000000010;
    private final static short STATUS_INTERNAL_MASK     = 0b0000000000000100;
    private final static short STATUS_NEG_ION_MASK      = 0b0000000000001000;
    private final static short STATUS_UV_MASK           = 0b0000000000010000;
    private final static short STATUS_HEATER_MASK           = 0b0000000000100000;
    private final static short STATUS_SPEED_MASK        = 0b0000111100000000;
    private final static int STATUS_MODEL_MASK        = 0b1111000000000000;

    public Erv(BleDevice device, int Id) {
        mBleDevice = device;
        id = Id;
        // Zero means no status word has arrived yet; HasSensorValue tests for this, and setStatus
        // replaces it with a wall-clock time in milliseconds.
        lastUpdateTime = 0;
    }

    public boolean HasSensorValue() {
        return (lastUpdateTime != 0);
    }

    public BleDevice getDevice() {
        return mBleDevice;
    }

    public int getId() {
        return id;
    }

    public void setMaxSpeedLevel(int value) {
        maxSpeedLevel = value;
    }

    public int getMaxSpeedLevel() {
        return maxSpeedLevel;
    }

    /**
     * A value stored here lasts only until the next setStatus call, which overwrites speed with
     * bits 8-11 of the status word.
     */
    public void setSpeed(int value) {
        speed = value;
    }

    public int getSpeed() {
        return speed;
    }

    public void setErrorCode(int value) {
        error = value;
    }

    public int getErrorCode() {
        return error;
    }

    // Low bits are on/off flags, bits 8-11 hold the speed and bits 12-15 the model.
    public void setStatus(short status) {
        lastUpdateTime = System.currentTimeMillis();
        power    = (status & STATUS_POWER_MASK)        != 0;
        bypass   = (status & STATUS_BYPASS_MASK )      != 0;
        internal = (status & STATUS_INTERNAL_MASK)     != 0;
        neg_ion  = (status & STATUS_NEG_ION_MASK)      != 0;
        uv       = (status & STATUS_UV_MASK)           != 0;
        heater   = (status & STATUS_HEATER_MASK)       != 0;
        // Example: status 0x2305 sets power and internal (low byte 0x05 has bits 0 and 2), speed 3
        // and model 2; both speed and model range from 0 to 15.
        speed   = (status & STATUS_SPEED_MASK) >> 8;
        // The int mask keeps only bits 12-15 of the sign-extended short, so a negative status such
        // as 0xF000 still yields model 15 rather than a negative number.
        model   = (byte)((status & STATUS_MODEL_MASK) >> 12);
    }

    public boolean getPower() {
        return power;
    }

    public boolean getByPass() {
        return bypass;
    }

    public boolean getInternal() {
        return internal;
    }

    public boolean getUV() {
        return uv;
    }

    public boolean getHeater() {
        return heater;
    }

    public boolean getNegIon() {
        return neg_ion;
    }

    public long getTimeStamp() {
        return lastUpdateTime;
    }

    public byte getModel() {
        return model;
    }


}
