/*
 * Boots a minimal context with EnableDbSensitiveEncrypt and three keys: AES main, SM4 named and
 * MD5 search. It drives the injected FieldEncryptExecutor through a main-key round trip and
 * pass-through of blank, null, already-encrypted and plain input. It also checks choosing a named
 * key and reading it back from the header, refusing unknown names, null for unreadable ciphertext
 * and the layout of search keywords.
 */
package com.valratix.ark.spring.boot.starter.sensitive;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.hutool.crypto.digest.DigestUtil;

import com.valratix.ark.spring.boot.starter.annotation.encrypt.EnableDbSensitiveEncrypt;
import com.valratix.ark.spring.boot.starter.core.sensitive.encrypt.FieldEncryptExecutor;
import com.valratix.ark.spring.boot.starter.exception.DbSensitiveException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;

@SpringBootTest(classes = SensitiveFieldEncryptTest.App.class, properties = "ark.sensitive.secrekey.config=" + SensitiveFieldEncryptTest.CONFIG)
class SensitiveFieldEncryptTest {

    /**
     * mainSecretName and searchKeywordsSecretName must each name an entry of secretList. keyId 300
     * is above 255, so it uses both header bytes.
     */
    static final String CONFIG = "{\"mainSecretName\":\"main\",\"searchKeywordsSecretName\":\"search\",\"secretList\":["
            + "{\"secretName\":\"main\",\"keyId\":\"1\",\"algorithmType\":\"AES\",\"seed\":\"main-seed\"},"
            + "{\"secretName\":\"sm4\",\"keyId\":\"300\",\"algorithmType\":\"SM4\",\"seed\":\"sm4-seed\"},"
            + "{\"secretName\":\"search\",\"keyId\":\"3\",\"algorithmType\":\"MD5\",\"seed\":\"search-seed\"}]}";

    @Autowired
    FieldEncryptExecutor executor;

    @Test
    void mainKeyRoundTrip() {
        String ciphertext = executor.encrypt("示例省示例市 13800000000");
        assertThat(ciphertext).startsWith("$fb$").doesNotContain("13800000000");
        assertThat(executor.decrypt(ciphertext)).isEqualTo("示例省示例市 13800000000");
    }

    @Test
    void blankAndEncryptedTextPassThrough() {
        assertThat(executor.encrypt("  ")).isEqualTo("  ");
        assertThat(executor.encrypt(null)).isNull();
        String ciphertext = executor.encrypt("plain");
        // Text that already carries the prefix is returned unchanged rather than encrypted twice,
        // and decrypt returns text without the prefix as it is.
        assertThat(executor.encrypt(ciphertext)).isEqualTo(ciphertext);
        assertThat(executor.decrypt("plain")).isEqualTo("plain");
    }

    @Test
    void namedKeyIsFoundAgainFromTheHeader() {
        String sm4 = executor.encrypt("plain", "sm4");
        assertThat(sm4).isNotEqualTo(executor.encrypt("plain"));
        // keyId 300 needs both header bytes
        byte[] header = Base64.getDecoder().decode(sm4.substring(4));
        // The Base64 payload after the 4-character prefix starts with the keyId in little-endian
        // order. 300 is 0x012C, so header[0] is 0x2C and header[1] is 0x01, and (1 << 8) | 44
        // gives 300.
        assertThat((header[1] & 0xFF) << 8 | header[0] & 0xFF).isEqualTo(300);
        assertThat(executor.decrypt(sm4)).isEqualTo("plain");
    }

    @Test
    void unknownKeyNameIsRefused() {
        assertThatThrownBy(() -> executor.encrypt("plain", "nope")).isInstanceOf(DbSensitiveException.class);
    }

    @Test
    void unreadableCiphertextDecryptsToNull() {
        // Invalid Base64 and an empty payload both give null rather than an exception.
        assertThat(executor.decrypt("$fb$%%%")).isNull();
        assertThat(executor.decrypt("$fb$")).isNull();
    }

    @Test
    void searchKeywordsAreMd5OfEveryPrefixOfThreeOrMore() {
        String keywords = executor.encryptSearchKeywords("abcde");
        // Parts follow the prefix and are separated by '$'. abcde has the prefixes abc, abcd and
        // abcde, hence three parts.
        String[] parts = keywords.substring(4).split("\\$");
        assertThat(keywords).startsWith("$fb$");
        assertThat(parts).hasSize(3);
        assertThat(executor.encryptSearchKeywords("abc")).isEqualTo("$fb$" + parts[0]);
        byte[] last = Base64.getDecoder().decode(parts[2]);
        // Each part decodes to a 4-byte header followed by the 16-byte plain MD5 of the prefix,
        // with no seed mixed in.
        assertThat(Arrays.copyOfRange(last, 4, last.length)).isEqualTo(DigestUtil.md5("abcde".getBytes(StandardCharsets.UTF_8)));
    }

    @Configuration
    @EnableDbSensitiveEncrypt
    static class App {
    }
}
