/*
 * Builds a new StringVersionAttribute on each call from the running device's Build values:
 * Build.VERSION.RELEASE as the product version and Build.DISPLAY as the internal build number.
 */
package me.bratalor.wahoovpn.logic.imc.collectors;

import android.os.Build;

import me.bratalor.wahoovpn.logic.imc.attributes.Attribute;
import me.bratalor.wahoovpn.logic.imc.attributes.StringVersionAttribute;

/**
 * <p>Collects Android System items as they are described in
 * Build</p>
 */
public class StringVersionCollector implements Collector {

    @Override
    public Attribute getMeasurement() {
        StringVersionAttribute sva = new StringVersionAttribute();
        sva.setProductVersionNumber(Build.VERSION.RELEASE);
        sva.setInternalBuildNumber(Build.DISPLAY);
        return sva;
    }
}
