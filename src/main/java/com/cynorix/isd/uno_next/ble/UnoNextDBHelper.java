/*
 * Persists bonded devices and one Erv summary per device in a local SQLite database with two
 * tables keyed by the device address. Each write method opens a writable database, builds a
 * ContentValues row, runs one insert, update or delete, closes the database and reports the
 * outcome as a boolean. The public data methods are synchronized on this helper instance, so these
 * open/close cycles run one at a time. queryAllBondDevices left-joins the two tables and rebuilds
 * a list of BleDevice objects marked as bound. Schema creation and version upgrades follow the
 * SQLiteOpenHelper lifecycle.
 */
package com.cynorix.isd.uno_next.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class UnoNextDBHelper extends SQLiteOpenHelper {

    public final static String DEVICE_TABLE_NAME            = "device";
    public final static String DEVICE_COLUMN_SN             = "sn";
    public final static String DEVICE_COLUMN_ADDRESS        = "address";
    public final static String DEVICE_COLUMN_SENSOR_MASK    = "sensor_mask";
    public final static String DEVICE_COLUMN_NAME           = "name";
    public final static String DEVICE_COLUMN_LASTUPDATE_TIME= "last_update_time";
    public final static String DEVICE_COLUMN_RSSI           = "rssi";
    public final static String DEVICE_COLUMN_HAS_SENSOR     = "has_sensor";
    public final static String DEVICE_COLUMN_TEMP           = "temperature";
    public final static String DEVICE_COLUMN_HUMIDITY       = "humidity";
    public final static String DEVICE_COLUMN_CO2            = "co2";
    public final static String DEVICE_COLUMN_TVOC           = "tvoc";
    public final static String DEVICE_COLUMN_PM2_5          = "pm2_5";
    public final static String DEVICE_COLUMN_PM10           = "pm10";
    public final static String DEVICE_COLUMN_CO            = "co";
    public final static String DEVICE_COLUMN_HCHO            = "hcho";
    public final static String DEVICE_COLUMN_LUX            = "lux";
    public final static String DEVICE_COLUMN_O3             = "o3";
    public final static String DEVICE_COLUMN_AQI            = "aqi";
    public final static String DEVICE_COLUMN_FW_VER         = "fw_ver";
    public final static String DEVICE_COLUMN_SENSOR_VER     = "sensor_ver";
    public final static String DEVICE_COLUMN_WIFI_VER       = "wifi_ver";

    public final static String ERV_TABLE_NAME               = "erv";
    public final static String ERV_COLUMN_UNO_ADDRESS       = "uno_address";
    public final static String ERV_COLUMN_COUNT             = "erv_count";
    public final static String ERV_COLUMN_HAS_ERROR         = "has_error" ;

    static final String DB_NAME = "UNOnext_devices.db";
    /**
     * Raising this number makes the helper call onUpgrade on the next open of an existing database
     * file.
     */
    static final int DB_VERSION = 4;
    /**
     * Names the schema version that had both tables but none of the three version columns;
     * onUpgrade migrates it in place.
     */
    static final int DB_VERSION_NO_VERSION = 3;

    /**
     * The address is the primary key, so inserting a second row with the same address fails, and
     * insertDevice then returns false. rssi is NOT NULL, and every insert and update supplies it.
     * The measurement columns are nullable so that rows written without sensor values can leave
     * them empty.
     */
    private static final String CREATE_DEVICE_TABLE="create table " + DEVICE_TABLE_NAME
            + "(" + DEVICE_COLUMN_ADDRESS + " CHAR(40) PRIMARY KEY NOT NULL, "
            + DEVICE_COLUMN_SN +" CHAR(20), "
            + DEVICE_COLUMN_SENSOR_MASK +" INTEGER, "
            + DEVICE_COLUMN_NAME + " CHAR(30), "
            + DEVICE_COLUMN_LASTUPDATE_TIME + " INTEGER, "
            + DEVICE_COLUMN_RSSI + " INTEGER NOT NULL, "
            + DEVICE_COLUMN_HAS_SENSOR + " BOOLEAN, "
            + DEVICE_COLUMN_TEMP + " DECIMAL(10,3), "
            + DEVICE_COLUMN_HUMIDITY + " DECIMAL(10,3), "
            + DEVICE_COLUMN_CO2 + " INTEGER, "
            + DEVICE_COLUMN_CO + " INTEGER, "
            + DEVICE_COLUMN_TVOC + " DECIMAL(10,3), "
            + DEVICE_COLUMN_HCHO + " DECIMAL(10,3), "
            + DEVICE_COLUMN_O3 + " DECIMAL(10,3), "
            + DEVICE_COLUMN_PM2_5 + " INTEGER, "
            + DEVICE_COLUMN_PM10 + " INTEGER, "
            + DEVICE_COLUMN_LUX + " INTEGER, "
            + DEVICE_COLUMN_AQI + " INTEGER, "
            + DEVICE_COLUMN_FW_VER + " INTEGER, "
            + DEVICE_COLUMN_SENSOR_VER + " INTEGER, "
            + DEVICE_COLUMN_WIFI_VER + " INTEGER);";

    /**
     * Its key holds the same address string as the device table; queryAllBondDevices joins on it,
     * and removeDevice deletes from both tables by it, so each device has at most one row here.
     */
    private static final String CREATE_ERV_TABLE= "create table " + ERV_TABLE_NAME
            + "(" + ERV_COLUMN_UNO_ADDRESS + " CHAR(30) PRIMARY KEY NOT NULL, "
            + ERV_COLUMN_COUNT + " INTEGER NOT NULL, "
            + ERV_COLUMN_HAS_ERROR +" BOOLEAN);";


    public UnoNextDBHelper(Context context) {
        // The database file is opened lazily on the first getWritableDatabase or
        // getReadableDatabase call, which is also when onCreate or onUpgrade runs; the null
        // argument selects the default cursor factory.
        super(context, DB_NAME, null,DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, and creates both tables at the
        // current schema.
        db.execSQL(CREATE_DEVICE_TABLE);
        db.execSQL(CREATE_ERV_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 3 only lacks the version columns; anything else is rebuilt from scratch.
        if (oldVersion == DB_VERSION_NO_VERSION) {
            // Rows that already exist get NULL in the new columns, which queryAllBondDevices reads
            // back as 0 through Cursor.getInt.
            db.execSQL("ALTER TABLE " + DEVICE_TABLE_NAME + " ADD COLUMN " + DEVICE_COLUMN_FW_VER + " INTEGER;");
            db.execSQL("ALTER TABLE " + DEVICE_TABLE_NAME + " ADD COLUMN " + DEVICE_COLUMN_SENSOR_VER + " INTEGER;");
            db.execSQL("ALTER TABLE " + DEVICE_TABLE_NAME + " ADD COLUMN " + DEVICE_COLUMN_WIFI_VER + " INTEGER;");
        } else {
            // Any other old version discards all stored devices and Erv rows; onCreate then builds
            // the current schema.
            db.execSQL("DROP TABLE IF EXISTS " + DEVICE_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + ERV_TABLE_NAME);
            onCreate(db);
        }
    }

    /**
     * Creates the row for a new device; it returns false when insert reports -1, for example when
     * the address is already stored. Use updateDevice for existing rows.
     */
    public synchronized boolean insertDevice(String address, String sn,int sensorMask,
                                             String name, int last_update_time, int rssi,boolean hasSensorValue,
                                             float temp, float humidity, int co2,float tvoc, int pm2_5,
                                             int co, float hcho, int lux,
                                             int pm_10, float o3, int aqi,
                                             int fw_version, int sensor_version, int wifi_version )
    {
        SQLiteDatabase db = getWritableDatabase();
        if(db==null) {
            return false;
        }

        ContentValues contentValues=new ContentValues();
        contentValues.put(DEVICE_COLUMN_ADDRESS,address);
        contentValues.put(DEVICE_COLUMN_SN,sn);
        contentValues.put(DEVICE_COLUMN_SENSOR_MASK,sensorMask);
        contentValues.put(DEVICE_COLUMN_NAME,name);
        // queryAllBondDevices multiplies this value by 1000 to get milliseconds, so the stored
        // number is treated as seconds.
        contentValues.put(DEVICE_COLUMN_LASTUPDATE_TIME,last_update_time);
        contentValues.put(DEVICE_COLUMN_RSSI,rssi);
        contentValues.put(DEVICE_COLUMN_HAS_SENSOR,hasSensorValue);
        // When hasSensorValue is false, the measurement columns are left out of the row, so they
        // stay NULL in the new row.
        if(hasSensorValue) {
            contentValues.put(DEVICE_COLUMN_TEMP,temp);
            contentValues.put(DEVICE_COLUMN_HUMIDITY,humidity);
            contentValues.put(DEVICE_COLUMN_CO2,co2);
            contentValues.put(DEVICE_COLUMN_CO,co);
            contentValues.put(DEVICE_COLUMN_TVOC,tvoc);
            contentValues.put(DEVICE_COLUMN_HCHO,hcho);
            contentValues.put(DEVICE_COLUMN_O3,o3);
            contentValues.put(DEVICE_COLUMN_PM2_5,pm2_5);
            contentValues.put(DEVICE_COLUMN_PM10,pm_10);
            contentValues.put(DEVICE_COLUMN_LUX,lux);
            contentValues.put(DEVICE_COLUMN_AQI,aqi);
        }
        contentValues.put(DEVICE_COLUMN_FW_VER, fw_version);
        contentValues.put(DEVICE_COLUMN_SENSOR_VER, sensor_version);
        contentValues.put(DEVICE_COLUMN_WIFI_VER, wifi_version);

        long ret = db.insert(DEVICE_TABLE_NAME,null,contentValues);
        // The database is closed after every call, and the next call reopens it through the
        // helper.
        db.close();
        return (ret != -1);
    }


    /**
     * Deletes the device row and its Erv row by address. It returns true whenever a database was
     * obtained, even if neither table had a matching row, because the delete counts are not
     * checked.
     */
    public synchronized boolean removeDevice(String address)
    {
        SQLiteDatabase db = getWritableDatabase();
        if(db==null) {
            return false;
        }

        db.delete(DEVICE_TABLE_NAME,DEVICE_COLUMN_ADDRESS+" = ?",new  String[] {address});
        db.delete(ERV_TABLE_NAME,ERV_COLUMN_UNO_ADDRESS+" = ?",new String[]{address});
        db.close();
        return true;
    }

    /**
     * Overwrites an existing device row. sn and sensor_mask are not part of the update, so they
     * keep the values written by insertDevice.
     */
    public synchronized boolean updateDevice(String address, String name, int last_update_time, int rssi,
                                             boolean hasSensorValue, float temp, float humidity, int co2,float tvoc, int pm2_5,
                                             int co, float hcho, int lux, int pm_10, float o3, int aqi,
                                             int fw_version, int sensor_version, int wifi_version)
    {
        SQLiteDatabase db = getWritableDatabase();
        if(db==null) {
            return false;
        }
        ContentValues contentValues=new ContentValues();
        // The address written here is the same value used in the WHERE clause, so the primary key
        // does not change.
        contentValues.put(DEVICE_COLUMN_ADDRESS,address);
        contentValues.put(DEVICE_COLUMN_NAME,name);
        contentValues.put(DEVICE_COLUMN_LASTUPDATE_TIME,last_update_time);
        contentValues.put(DEVICE_COLUMN_RSSI,rssi);
        contentValues.put(DEVICE_COLUMN_HAS_SENSOR,hasSensorValue);
        // When hasSensorValue is false, the measurements stored earlier are not touched; they stay
        // in the row while has_sensor becomes false.
        if(hasSensorValue) {
            contentValues.put(DEVICE_COLUMN_TEMP,temp);
            contentValues.put(DEVICE_COLUMN_HUMIDITY,humidity);
            contentValues.put(DEVICE_COLUMN_CO2,co2);
            contentValues.put(DEVICE_COLUMN_CO,co);
            contentValues.put(DEVICE_COLUMN_TVOC,tvoc);
            contentValues.put(DEVICE_COLUMN_HCHO,hcho);
            contentValues.put(DEVICE_COLUMN_O3,o3);
            contentValues.put(DEVICE_COLUMN_PM2_5,pm2_5);
            contentValues.put(DEVICE_COLUMN_PM10,pm_10);
            contentValues.put(DEVICE_COLUMN_LUX,lux);
            contentValues.put(DEVICE_COLUMN_AQI,aqi);
        }
        contentValues.put(DEVICE_COLUMN_FW_VER, fw_version);
        contentValues.put(DEVICE_COLUMN_SENSOR_VER, sensor_version);
        contentValues.put(DEVICE_COLUMN_WIFI_VER, wifi_version);

        int ret = db.update(DEVICE_TABLE_NAME,contentValues, DEVICE_COLUMN_ADDRESS+" = ?",new String[] {address});
        db.close();
        // Returns false when no row has this address, because update never creates a row;
        // insertDevice must run first.
        return (ret > 0);
    }


    /**
     * Creates the single Erv row for a device address; a second insert for the same address fails
     * on the primary key and returns false.
     */
    public synchronized boolean insertERV(String uno_address, int count, boolean error)
    {
        SQLiteDatabase db = getWritableDatabase();
        if(db==null) {
            return false;
        }

        ContentValues contentValues=new ContentValues();
        contentValues.put(ERV_COLUMN_UNO_ADDRESS,uno_address);
        contentValues.put(ERV_COLUMN_COUNT,count);
        contentValues.put(ERV_COLUMN_HAS_ERROR,error);

        long ret = db.insert(ERV_TABLE_NAME,null,contentValues);
        db.close();
        return (ret != -1);
    }

    /**
     * Like updateDevice, this changes only an existing row and returns false when insertERV has
     * not created one for this address.
     */
    public synchronized boolean updateERV(String uno_address, int count, boolean error)
    {
        SQLiteDatabase db = getWritableDatabase();
        if(db==null) {
            return false;
        }

        ContentValues contentValues=new ContentValues();
        contentValues.put(ERV_COLUMN_UNO_ADDRESS,uno_address);
        contentValues.put(ERV_COLUMN_COUNT,count);
        contentValues.put(ERV_COLUMN_HAS_ERROR,error);
        int ret = db.update(ERV_TABLE_NAME,contentValues, ERV_COLUMN_UNO_ADDRESS+" = ?",new String[] {uno_address});
        db.close();
        return (ret > 0);
    }

    /**
     * Returns null, not an empty list, when the table has no rows or no cursor is obtained;
     * otherwise it returns one BleDevice for each stored device row.
     */
    public synchronized ArrayList<BleDevice> queryAllBondDevices(BluetoothAdapter bluetoothAdapter)
    {
        SQLiteDatabase db = getReadableDatabase();
        if(db==null) {
            return null;
        }

        // The LEFT JOIN keeps devices that have no Erv row; their erv columns come back NULL, so
        // erv_count reads as 0 and has_error as false. The column names are distinct across the
        // two tables, so getColumnIndex can find each one by its bare name.
        Cursor cursor=db.rawQuery("select device.*, erv.* from " + DEVICE_TABLE_NAME + " LEFT JOIN " + ERV_TABLE_NAME + " ON device."+DEVICE_COLUMN_ADDRESS+" = erv."+ERV_COLUMN_UNO_ADDRESS, null);
        ArrayList<BleDevice> bleDeviceListArray=null;

        if(cursor!=null)
        {
            while(cursor.moveToNext()) {
                if(bleDeviceListArray==null) {
                    bleDeviceListArray=new ArrayList<BleDevice>();
                }

                String address=cursor.getString(cursor.getColumnIndex(DEVICE_COLUMN_ADDRESS));
                String name=cursor.getString(cursor.getColumnIndex(DEVICE_COLUMN_NAME));
                String sn=cursor.getString(cursor.getColumnIndex(DEVICE_COLUMN_SN));
                // Only the low 8 bits reach BleDevice; for example, a stored mask of 0x1FF becomes
                // byte 0xFF (-1).
                int sensorMask=cursor.getInt(cursor.getColumnIndex(DEVICE_COLUMN_SENSOR_MASK));
                long  time_stamp=cursor.getInt(cursor.getColumnIndex(DEVICE_COLUMN_LASTUPDATE_TIME));
                // The multiplication runs on the long, so it cannot overflow int; for example, a
                // stored 1700000000 becomes 1700000000000 milliseconds.
                time_stamp=time_stamp*1000;
                // Booleans are stored as 1 or 0; a NULL value reads as 0 and so becomes false.
                boolean hasSensor=(cursor.getInt(cursor.getColumnIndex(DEVICE_COLUMN_HAS_SENSOR))>0);
                int rssi=cursor.getInt(cursor.getColumnIndex(DEVICE_COLUMN_RSSI));
                float temp=cursor.getFloat(cursor.getColumnIndex(DEVICE_COLUMN_TEMP));
                float humidity=cursor.getFloat(cursor.getColumnIndex(DEVICE_COLUMN_HUMIDITY));
                int co2=cursor.getInt(cursor.getColumnIndex(DEVICE_COLUMN_CO2));
                int co=cursor.getInt(cursor.getColumnIndex(DEVICE_COLUMN_CO));
                float tvoc=cursor.getFloat(cursor.getColumnIndex(DEVICE_COLUMN_TVOC));
                float hcho=cursor.getFloat(cursor.getColumnIndex(DEVICE_COLUMN_HCHO));
                float o3=cursor.getFloat(cursor.getColumnIndex(DEVICE_COLUMN_O3));
                int pm2_5=cursor.getInt(cursor.getColumnIndex(DEVICE_COLUMN_PM2_5));
                int pm_10=cursor.getInt(cursor.getColumnIndex(DEVICE_COLUMN_PM10));
                int lux=cursor.getInt(cursor.getColumnIndex(DEVICE_COLUMN_LUX));
                int aqi=cursor.getInt(cursor.getColumnIndex(DEVICE_COLUMN_AQI));
                int fw_ver=cursor.getInt(cursor.getColumnIndex(DEVICE_COLUMN_FW_VER));
                int sensor_ver=cursor.getInt(cursor.getColumnIndex(DEVICE_COLUMN_SENSOR_VER));
                int wifi_ver=cursor.getInt(cursor.getColumnIndex(DEVICE_COLUMN_WIFI_VER));
                int erv_count=cursor.getInt(cursor.getColumnIndex(ERV_COLUMN_COUNT));
                boolean has_error=(cursor.getInt(cursor.getColumnIndex(ERV_COLUMN_HAS_ERROR))>0);

                // getRemoteDevice builds the BluetoothDevice from the stored address string and
                // throws IllegalArgumentException if that string is not a valid Bluetooth address.
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                BleDevice bleDevice = new BleDevice(device,this, sn,(byte)(sensorMask & 0xff), name, time_stamp,
                        rssi, hasSensor, temp, humidity, co2, tvoc, pm2_5, co, hcho, lux, pm_10, o3, aqi,
                        erv_count, has_error, fw_ver, sensor_ver, wifi_ver);
                // Every device loaded from the table is marked as bound.
                bleDevice.setBind(true);
                bleDeviceListArray.add(bleDevice);
            }
            cursor.close();
            db.close();
        }
        return bleDeviceListArray;
    }

}
