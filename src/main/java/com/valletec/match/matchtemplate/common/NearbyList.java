package com.valletec.match.matchtemplate.common;

import com.valletec.match.matchtemplate.helpers.BusinessCardExchangeHelper.NearbyDeviceInfo;

import java.util.ArrayList;

/**
 * The devices currently seen nearby, in the order they were found.
 */
public class NearbyList extends ArrayList<NearbyDeviceInfo> {

    /**
     * Returns the device whose id (registration id) equals id, or null when none does.
     */
    public NearbyDeviceInfo findById(Integer id) {
        for (NearbyDeviceInfo nearbyDeviceInfo : this) {
            if (nearbyDeviceInfo.getId().equals(id)) {
                return nearbyDeviceInfo;
            }
        }
        return null;
    }
}
