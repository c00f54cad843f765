package me.bratalor.wahoovpn.logic.imc.attributes;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * PA-TNC Product Information attribute (RFC 5792, 4.2.2) of the Android system:
 * Product Vendor ID (24 bits), Product ID (16 bits), Product Name (UTF-8).
 */
public class ProductInformationAttribute implements Attribute {

    /** SMI Private Enterprise Number of Google, the vendor of Android */
    private static final int VENDOR_ID = 11129;
    /** Vendor-specific product id: Android has none of its own */
    private static final int PRODUCT_ID = 0;
    private static final String PRODUCT_NAME = "Android";

    @Override
    public byte[] getEncoding() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(VENDOR_ID >> 16);
        out.write(VENDOR_ID >> 8);
        out.write(VENDOR_ID);
        out.write(PRODUCT_ID >> 8);
        out.write(PRODUCT_ID);
        byte[] name = PRODUCT_NAME.getBytes(StandardCharsets.UTF_8);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }
}
