/*
 * Returns a new ProductInformationAttribute on every call, with no values set on it here, so each
 * caller gets a separate instance.
 */
package me.bratalor.wahoovpn.logic.imc.collectors;

import me.bratalor.wahoovpn.logic.imc.attributes.Attribute;
import me.bratalor.wahoovpn.logic.imc.attributes.ProductInformationAttribute;

/**
 * <p>Collects information about the Android system.</p>
 */

public class ProductInformationCollector implements Collector {
    @Override
    public Attribute getMeasurement() {
        return new ProductInformationAttribute();
    }
}
