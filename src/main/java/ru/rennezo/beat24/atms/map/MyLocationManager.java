/*
 * Checks once, at construction, which system location providers are enabled and reports the
 * outcome through two getters. It can also show a blocking dialog that sends the user to the
 * system location settings. Later changes to the provider settings are not seen unless a new
 * instance is built.
 */
package ru.rennezo.beat24.atms.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;

public class MyLocationManager {
  LocationListener listener;
  LocationManager locationManager;
  Boolean locationServiceBoolean = false;
  /**
   * Static, so all instances share it; each createLocationServiceError call replaces it, and both
   * button handlers dismiss whichever dialog it holds when clicked.
   */
  static AlertDialog alert;
  int providerType = 0;

  public MyLocationManager(Context context, LocationListener listener) {
    locationManager = (LocationManager) context
      .getSystemService(Context.LOCATION_SERVICE);
      boolean gpsIsEnabled = locationManager
              .isProviderEnabled(LocationManager.GPS_PROVIDER);
      boolean networkIsEnabled = locationManager
              .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

    this.listener = listener;
    // providerType is 1 whenever the network provider is on, with or without GPS, and 2 when only
    // GPS is on. With both off it stays 0 and the availability flag stays false.
    if (networkIsEnabled && gpsIsEnabled == true) {
      locationServiceBoolean = true;
      providerType = 1;
    }else if (!networkIsEnabled && gpsIsEnabled) {
      locationServiceBoolean = true;
      providerType = 2;
    }else if (networkIsEnabled && !gpsIsEnabled) {
      locationServiceBoolean = true;
      providerType = 1;
    }
  }

  public Boolean isLocationServiceAvailable() {
    return locationServiceBoolean;
  }

  public int getProviderType() {
    return providerType;
  }

  public void createLocationServiceError(final Activity activityObj) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activityObj);
    builder
      .setMessage("Определять местоположение\nс помощью GPS, Wi-Fi\nи мобильных сетей")
      .setTitle("Включить определение\nместоположения?")
      .setCancelable(false)
      .setPositiveButton("Настройки",
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            Intent callGPSSettingIntent = new Intent(
              android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activityObj.startActivity(callGPSSettingIntent);
            alert.dismiss();
          }
        });
    builder.setNegativeButton("Отмена",
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          alert.dismiss();
        }
      });
    alert = builder.create();
    alert.show();
  }

}
