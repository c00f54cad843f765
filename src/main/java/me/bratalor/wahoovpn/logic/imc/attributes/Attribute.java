/*
 * Common contract for measurements that encode themselves as bytes.
 */
package me.bratalor.wahoovpn.logic.imc.attributes;

public interface Attribute {
    public byte[] getEncoding();
}
