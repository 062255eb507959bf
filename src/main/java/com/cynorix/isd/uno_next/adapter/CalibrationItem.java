/*
 * Plain data holder of short values for calibration: request type, CO2 and temperature values,
 * current readings, and a temperature delta.
 */
package com.cynorix.isd.uno_next.adapter;

public class CalibrationItem
{
  public short  reqType;
  public short  co2;
  public short  temp;
  public short  cur_co2;  // current co2
  public short  cur_temp; // current temperature
  public short  delta_temp;
}
