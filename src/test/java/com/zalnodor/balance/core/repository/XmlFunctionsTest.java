/*
 * Calls the script functions, filters and template names of an XmlRepository directly, outside any
 * script run. setUp gives the repository an empty account and an empty provider document, which
 * applyFunction and resolveTemplate take as their first argument. A function is a name followed by
 * comma-separated arguments, applied to a string, an array or null; a filter takes only a name.
 * Results come back as strings, or null when the function or filter is unknown or cannot produce a
 * value.
 */
package com.zalnodor.balance.core.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.util.HashUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The functions and filters of script attributes, and the template names they read.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlFunctionsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private XmlRepository repository;

    @Before
    public void setUp() throws Exception {
        repository = new XmlRepository(app, "test", "test");
        // An account has to be set before templates are resolved, since the phone names read its
        // login.
        repository.setAccount(new Account());
        repository.document = CatalogParser.parseConfig(repository, "<provider/>");
    }

    private Object apply(Object input, String function) {
        return repository.applyFunction(repository.document, input, function);
    }

    /**
     * Decrypts with ECB and PKCS5 padding using the key's UTF-8 bytes, so an encrypted result can
     * be checked by round trip without a fixed ciphertext.
     */
    private static String decrypt(String algorithm, String key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    @Test
    public void functionsComputeFromTheValue() throws Exception {
        String[] items = {"a", "7", "1"};
        // Indexes count from 1: index 2 of a, 7, 1 is "7", and index 4 runs past the three items
        // and gives null.
        assertEquals("7", apply(items, "index,2"));
        assertNull(apply(items, "index,4"));
        // "1 234,5" is read as 1234.5 after dropping the space and taking the comma as decimal
        // point, and 1234.5 / 100 = 12.345; dividing by zero gives null.
        assertEquals("12.345", apply("1 234,5", "div,100"));
        assertNull(apply("5", "div,0"));
        assertEquals("3.5", apply("1", "add,2.5"));
        assertEquals("0", apply("1", "sub,1"));
        assertEquals("1.5", apply("0.5", "mul,3"));
        // min takes the smallest of the value and all arguments, so 3, 5 and 2 give 2; max treats
        // array items the same way, so 1, 7 and 5 give 7.
        assertEquals("2", apply("3", "min,5,2"));
        assertEquals("7", apply(new String[]{"1", "7"}, "max,5"));
        assertEquals("3", apply(items, "length"));
        assertEquals("<b>x</b>", apply("x", "htmlWrap,<b>,</b>"));
        // With equal bounds the random pick is forced, so 5 comes back and the test stays
        // repeatable; the input is ignored.
        assertEquals("5", apply(null, "random,5,5"));
        assertNull(apply("x", "nosuch"));

        String fox = "The quick brown fox jumps over the lazy dog";
        // The expected digests are lowercase hex of fixed input and key.
        assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9", apply(fox, "HmacSHA1,key"));
        assertEquals("80070713463e7749b90c2dc24911e275", apply(fox, "HmacMD5,key"));
        // The arguments are salt, iteration count and key length in bits; 160 bits comes out as 40
        // hex characters.
        assertEquals("0c0420aeb2698345cf5eac70bf2d83c965ad8ee6", apply("password", "PKCS5,salt,1,160"));
        // encrypt returns Base64 text, decoded here before decrypting with the same 16-character
        // key.
        String aes = (String) apply("secret", "encrypt,0123456789abcdef");
        assertEquals("secret", decrypt("AES", "0123456789abcdef", Base64.getDecoder().decode(aes)));
        String blowfish = (String) apply("secret", "RT2AuthBf,bfkey");
        // RT2AuthBf returns hex, so each pair of characters is parsed back into one byte.
        byte[] bytes = new byte[blowfish.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(blowfish.substring(2 * i, 2 * i + 2), 16);
        }
        assertEquals("secret", decrypt("Blowfish", "bfkey", bytes));
    }

    @Test
    public void filtersTransformTheText() {
        assertEquals(HashUtils.md5("abc").toUpperCase(), repository.applyFilter("abc", "md5"));
        assertEquals("a+b%26c", repository.applyFilter("a b&c", "urlEncode"));
        repository.setVariable("__charset", "windows-1251");
        // The __charset variable switches urlEncode's encoding; in windows-1251 the one character
        // encodes as the single byte E9.
        assertEquals("%E9", repository.applyFilter("\u0439", "urlEncode"));
        assertEquals("YWJj", repository.applyFilter("abc", "base64"));
        // The numeric entity &#0065; becomes A, and the surrounding text is kept.
        assertEquals("xAB", repository.applyFilter("x&#0065;B", "escapedChars"));
        // Tags are removed and the outer spaces trimmed.
        assertEquals("bold text", repository.applyFilter(" <b>bold</b> text ", "htmlRemove"));
        assertEquals("a & b", repository.applyFilter("a &amp; b", "htmlDecode"));
        assertEquals("abc", repository.applyFilter("ABC", "toLowerCase"));
        assertEquals("a\tb", repository.applyFilter("a\\tb", "unescape"));
        // The "false" filter hands the text back unchanged, while an unknown name gives null.
        assertEquals("as is", repository.applyFilter("as is", "false"));
        assertNull(repository.applyFilter("x", "nosuch"));
    }

    @Test
    public void templatesReadTheAccountsPhoneNumber() {
        repository.getAccount().setLogin("80 29 123-45-67");
        // The leading 80 of the local form is replaced by 375: code 375 and number 291234567,
        // while the BY names split 29 from 1234567.
        assertEquals("375/291234567/29/1234567/BY", repository.resolveTemplate(repository.document,
                "${phone.code}/${phone.number}/${phone.codeBY}/${phone.numberBY}/${phone.country}"));

        repository.getAccount().setLogin("+7 916 123-45-67");
        // A +7 number gives code 7 and number 9161234567, but the BY-only name is left unresolved
        // in the output.
        assertEquals("7/9161234567/${phone.codeBY}", repository.resolveTemplate(repository.document,
                "${phone.code}/${phone.number}/${phone.codeBY}"));

        repository.getAccount().setLogin("user@example");
        // A login that is not a phone number leaves the placeholder in place instead of failing.
        assertTrue(repository.resolveTemplate(repository.document, "${phone.code}").startsWith("${"));
    }
}
