/*
 * Receives a device id as text once it has been obtained.
 */
package com.renvanex.base;

public interface ObtainDeviceidCallback
{
    void onReceived(String deviceId);
}
