package com.valletec.match.matchtemplate.common;

import com.valletec.match.matchtemplate.helpers.BusinessCardExchangeHelper;

/**
 * EventListener that can be subscribed to Nearby updates.
 */
public interface BusinessCardExchangeListener {

    /**
     * Call when a Nearby subscription becomes available.
     */
    void onNearbySubscriptionAvailable();

    /**
     * Call when a device is found.
     * @param device    Info about the device to be added to the NearbyList
     */
    void onDeviceFound(BusinessCardExchangeHelper.NearbyDeviceInfo device);

    /**
     * Call when the underlying NearbyList is recreated.
     * @param nearbyList    The recreated NearbyList
     */
    void onDeviceListCleared(NearbyList nearbyList);

    /**
     * Call after a device was lost.
     * @param device    Info about the device to be removed from the NearbyList
     */
    void onDeviceLost(BusinessCardExchangeHelper.NearbyDeviceInfo device);

    /**
     * Call when the status for a particular NearbyDeviceInfo changes.
     * @param device        Info about the NearbyDevice
     * @param status        Current status
     * @param nearbyList    Current NearbyList Object
     */
    void onStatusUpdate(BusinessCardExchangeHelper.NearbyDeviceInfo device, int status, NearbyList nearbyList);

    /**
     * Call when there was an error while attempting to retrieve Nearby User data from Match
     * @param cause    Reason why the error occurred
     */
    void onConnectionError(BusinessCardExchangeHelper.ConnectionErrorCause cause);

}
