/*
 * Runs two standalone entry points: the encryption example's main method, with its console output
 * captured, and the static FieldEncryptUtil helpers.
 */
package com.valratix.ark.spring.boot.starter.sensitive;

import static org.assertj.core.api.Assertions.assertThat;

import com.valratix.ark.spring.boot.starter.core.sensitive.Sm4EncryptionExample;
import com.valratix.ark.spring.boot.starter.core.sensitive.encrypt.interceptor.temp.FieldEncryptUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SensitiveEntryPointsTest {

    @Test
    void exampleMainPrintsTheSm4RoundTrip() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // Standard output goes to a UTF-8 buffer so the Chinese labels can be matched. It is
        // restored in finally even if main throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Sm4EncryptionExample.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        String printed = out.toString("UTF-8");
        // Takes the text after the plaintext label up to the end of that line, so a line reading
        // label then hello gives hello. The next assertion then requires a decryption line showing
        // that same text.
        String plain = printed.substring(printed.indexOf("明文：") + 3, printed.indexOf('\n', printed.indexOf("明文：")));
        assertThat(printed).contains("AES-Base64密文：", "RSA-Base64密文：", "SM4-Base64密文：", "解密：" + plain, "newIntValue: 1234");
    }

    @Test
    void fieldEncryptUtilRoundTripsAndSplitsLikeKeys() {
        String encoded = FieldEncryptUtil.encode("示例路101");
        assertThat(FieldEncryptUtil.decode(encoded)).isEqualTo("示例路101");
        assertThat(FieldEncryptUtil.decode("not a ciphertext")).isEmpty();
        assertThat(FieldEncryptUtil.encodeLikeFieldExt("abc")).isEqualTo(FieldEncryptUtil.encode("abc"));
        // Three characters give one plain encoding. Four give the encodings of the prefixes abc
        // and abcd, each followed by a dot.
        assertThat(FieldEncryptUtil.encodeLikeFieldExt("abcd")).isEqualTo(
                FieldEncryptUtil.encode("abc") + "." + FieldEncryptUtil.encode("abcd") + ".");
    }
}
