package com.rsa.securidlib.android.storage;

/**
* 
* Constants for the type of device id: phone imei, alternative phone imei,
* MAC address and hardware serial number.
*/
public final class DeviceIdType{
  
  /**
  * No device id type
  */
  public static final int UNDEFINED = 0;
  
  /**
  * IMEI type of device id
  */
  public static final int IMEI = 1;
  /**
  * Alternative IMEI type of device id
  */
  public static final int ALT_IMEI  = 2;
  /**
  * MAC address type of device id
  */
  public static final int MAC   = 3;
  /**
  * Hardware serial number type of device id
  */
  public static final int HWSN  = 4;

  private static final int[] ALL_TYPES = {IMEI, ALT_IMEI, MAC, HWSN};
  
  /**
   * Constructor used to make it non-instantiable.
   */
  private DeviceIdType() {
  }
}
