/*
 * Builds the whole form body at construction: the blob is read as UTF-8 text, URL-encoded and
 * prefixed with the field name. After that, length and writeTo only report and write the stored
 * array.
 */
package com.branera.amplifi.cloud.tone;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import retrofit.mime.TypedOutput;

/**
 * Request body that carries a preset blob to the cloud as the form field "tone_data".
 */
public class TypedToneData implements TypedOutput {

    public static final String FIELD_NAME = "tone_data";

    private static final String ENCODING = "UTF-8";

    private final byte[] body;

    public TypedToneData(byte[] toneData) throws UnsupportedEncodingException {
        // E.g. the bytes {"a":1} become tone_data=%7B%22a%22%3A1%7D; bytes that are not valid
        // UTF-8 are replaced during decoding.
        String encoded = FIELD_NAME + "=" + URLEncoder.encode(new String(toneData, ENCODING), ENCODING);
        body = encoded.getBytes(ENCODING);
    }

    @Override
    public String fileName() {
        return null;
    }

    @Override
    public String mimeType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    @Override
    public long length() {
        return body.length;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(body);
    }
}
