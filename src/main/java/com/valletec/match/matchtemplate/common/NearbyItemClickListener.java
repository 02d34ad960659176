/*
 * Callback for actions on a nearby device entry: viewing its business card, which arrives together
 * with the device, or starting an exchange with it.
 */
package com.valletec.match.matchtemplate.common;

import com.valletec.match.matchtemplate.helpers.BusinessCardExchangeHelper;

public interface NearbyItemClickListener {
    public void onViewCardSelect(BusinessCardExchangeHelper.NearbyDeviceInfo device, BusinessCard businessCard);
    public void onExchangeSelect(BusinessCardExchangeHelper.NearbyDeviceInfo device);
}
