/*
 * Contract for sources that return one Attribute per getMeasurement call.
 */
package me.bratalor.wahoovpn.logic.imc.collectors;

import me.bratalor.wahoovpn.logic.imc.attributes.Attribute;

public interface Collector {
    public Attribute getMeasurement();
}
