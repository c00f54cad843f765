package me.bratalor.wahoovpn.logic.imc.attributes;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * PA-TNC String Version attribute (RFC 5792, 4.2.4): product version number, internal build
 * number and configuration version number, each a UTF-8 string after a one byte length.
 */
public class StringVersionAttribute implements Attribute {

    private String mVersionNumber = "";
    private String mBuildNumber = "";

    public void setProductVersionNumber(String version) {
        mVersionNumber = version;
    }

    public void setInternalBuildNumber(String build) {
        mBuildNumber = build;
    }

    @Override
    public byte[] getEncoding() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeString(out, mVersionNumber);
        writeString(out, mBuildNumber);
        /* no configuration version number */
        writeString(out, "");
        return out.toByteArray();
    }

    private static void writeString(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }
}
