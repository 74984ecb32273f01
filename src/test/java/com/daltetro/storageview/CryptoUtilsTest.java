/*
 * Checks that CryptoUtils decrypts the password stored in the example StorageViewConfig.xml, and
 * that a long text survives encryptAES then decryptAES.
 */
package com.daltetro.storageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class CryptoUtilsTest {

    @Test
    public void readsBackWhatItEncrypts() throws Exception {
        String config = Files.readString(Paths.get("stubs/example/ProgramData/DalteTro/StorageVIEW/StorageViewConfig.xml"));
        // The (?s) flag lets the dot match line breaks, so the whole file is replaced by just the
        // text between the password tags.
        String password = config.replaceAll("(?s).*<password>([^<]*)</password>.*", "$1");
        assertEquals("vSphere-2010", CryptoUtils.decryptAES(password));

        String longText = "a password long enough that its Base64 form is written on more than one line";
        String encrypted = CryptoUtils.encryptAES(longText);
        // The long input must give ciphertext holding a line break, so decryptAES is checked on
        // multi-line text.
        assertTrue(encrypted.contains("\n"));
        assertEquals(longText, CryptoUtils.decryptAES(encrypted));
    }
}
