package com.daltetro.storageview;

import java.util.Base64;

/**
 * Base64 coder for the encrypted configuration password; the text is written in MIME lines.
 */
public class Base64Encoder {

    /**
     * Java's MIME encoder breaks its output into lines of at most 76 characters, separated by
     * CRLF.
     */
    public String encodeLines(byte[] data) {
        return Base64.getMimeEncoder().encodeToString(data);
    }

    /**
     * The MIME decoder skips line separators, so it reads back multi-line output from encodeLines.
     */
    public byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
