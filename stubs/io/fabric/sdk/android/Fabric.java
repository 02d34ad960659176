// Stand-in for Fabric: no Fabric/Twitter service is reachable here; Fabric.with only keeps the kits,
// which work in-process (see TwitterCore).
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {

    private static final List<Kit> kits = new ArrayList<>();

    public static synchronized void with(Context context, Kit... kitsToStart) {
        for (Kit kit : kitsToStart) {
            kits.add(kit);
        }
    }

    public static synchronized <T extends Kit> T getKit(Class<T> kitClass) {
        for (Kit kit : kits) {
            if (kitClass.isInstance(kit)) {
                return kitClass.cast(kit);
            }
        }
        return null;
    }
}
