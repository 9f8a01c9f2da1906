/*
 * Checks that each malformed secret-key configuration stops application startup with
 * DbSensitiveException as the root cause. Each CSV row pairs a rule name with a JSON config. The
 * JSON uses single quotes so it can sit inside a CSV cell. The test turns those quotes into double
 * quotes, sets the property and boots the configuration class from SensitiveFieldEncryptTest.
 */
package com.valratix.ark.spring.boot.starter.sensitive;

import static org.assertj.core.api.Assertions.assertThat;

import com.valratix.ark.spring.boot.starter.exception.DbSensitiveException;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class SecretKeyConfigCheckTest {

    /**
     * Rows split on '|' because the JSON holds commas. The value 65536 is one past the largest
     * number two bytes can hold. In the no-main-key row the only secret is named 's', so 'x'
     * matches nothing.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', value = {
            "blank config       | ''",
            "unknown algorithm  | {'mainSecretName':'m','searchKeywordsSecretName':'s','secretList':[{'secretName':'m','keyId':'1','algorithmType':'RSA','seed':'x'}]}",
            "blank keyId        | {'mainSecretName':'m','searchKeywordsSecretName':'s','secretList':[{'secretName':'m','keyId':' ','algorithmType':'AES','seed':'x'}]}",
            "keyId out of range | {'mainSecretName':'m','searchKeywordsSecretName':'s','secretList':[{'secretName':'m','keyId':'65536','algorithmType':'AES','seed':'x'}]}",
            "blank seed         | {'mainSecretName':'m','searchKeywordsSecretName':'s','secretList':[{'secretName':'m','keyId':'1','algorithmType':'AES','seed':''}]}",
            "no main key        | {'mainSecretName':'x','searchKeywordsSecretName':'s','secretList':[{'secretName':'s','keyId':'1','algorithmType':'MD5','seed':'x'}]}",
            "no search key      | {'mainSecretName':'m','searchKeywordsSecretName':'x','secretList':[{'secretName':'m','keyId':'1','algorithmType':'AES','seed':'x'}]}"})
    void invalidKeyConfigFailsStartUp(String rule, String config) {
        new ApplicationContextRunner().withUserConfiguration(SensitiveFieldEncryptTest.App.class)
                .withPropertyValues("ark.sensitive.secrekey.config=" + config.replace('\'', '"'))
                .run(context -> assertThat(context).getFailure().hasRootCauseInstanceOf(DbSensitiveException.class));
    }
}
