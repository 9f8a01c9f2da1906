/*
 * Starts a small non-web Spring Boot application for each CSV row and expects start-up to fail,
 * with MQProducerException as the root cause for a bad producer interface and MQConsumerException
 * for a bad listener class. Each row names a nested type, which nested resolves by reflection, and
 * gives one command-line argument. start registers that type through an initializer before the
 * context refreshes, and closes the context if it ever starts. The Checked interface reads its
 * group, timeout, topic, tag and delay from placeholders with defaults, so one argument can blank
 * or corrupt a single value while the others stay at their defaults.
 */
package com.valratix.ark.spring.boot.starter.mq;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.valratix.ark.spring.boot.starter.annotation.mq.EnableMQ;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketConsumer;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketListener;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketMessage;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketProducer;
import com.valratix.ark.spring.boot.starter.annotation.mq.TransactionMessage;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendResult;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendSuccessCallback;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer.RocketProducerFactoryBean;
import com.valratix.ark.spring.boot.starter.enums.ProducerSendTypeEnum;
import com.valratix.ark.spring.boot.starter.exception.MQConsumerException;
import com.valratix.ark.spring.boot.starter.exception.MQProducerException;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Each rule fails the application's start-up; none of them reaches a name server.
 */
class MqStartupCheckTest {

    /**
     * The first column only labels the run. CsvSource trims cells by default, so padded cells such
     * as "SyncCallback" arrive without spaces. "--none" sets a property that no placeholder here
     * reads; it is used by rows whose fault lies in the interface itself.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', value = {
            "missing groupId            | Checked     | --check.group=",
            "missing name server        | Checked     | --ark.mq.name-server=",
            "missing topic              | Checked     | --check.topic=",
            "missing tag                | Checked     | --check.tag=",
            "unset placeholder          | Unset       | --none",
            "non-numeric timeout        | Checked     | --check.timeout=fast",
            "non-numeric delay          | Checked     | --check.delay=soon",
            "unannotated method         | Unannotated | --none",
            "unsupported parameters     | BadParams   | --none",
            "callback on a sync send    | SyncCallback| --none",
            "unsupported return type    | BadReturn   | --none",
            "result of a one-way send   | OnewayResult| --none",
            "async transactional method | AsyncTx     | --none",
            "no TransactionMessageManage| SyncTx      | --none"})
    void producerRuleFailsStartUp(String rule, String producer, String arg) {
        Class<?> producerInterface = nested(producer);
        // hasRootCauseInstanceOf looks at the deepest cause, so the starter's exception still
        // matches when Spring wraps it in bean-creation exceptions.
        assertThatThrownBy(() -> start(arg, context -> {
            // The interface is passed as the factory bean's constructor argument.
            context.registerBean(RocketProducerFactoryBean.class, producerInterface);
            // a bean that uses the producer, as an application service does
            context.registerBean("producerUser", Object.class, () -> context.getBean(producerInterface));
        })).hasRootCauseInstanceOf(MQProducerException.class);
    }

    /**
     * The first two rows pair a well-formed listener with a bad name-server setting: an empty
     * value, or a cloud endpoint address with no keys configured. The other rows keep the default
     * name server and put the fault in the listener class.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', value = {
            "no name server             | GoodListener     | --ark.mq.name-server=",
            "aliyun without keys        | GoodListener     | --ark.mq.name-server=http://MQ_INST.mq.aliyuncs.com:80",
            "two parameters             | TwoParams        | --none",
            "unsupported parameter type | IntegerParam     | --none",
            "unsupported return type    | StringReturn     | --none",
            "blank groupId              | BlankGroup       | --none",
            "blank tags                 | BlankTags        | --none"})
    void consumerRuleFailsStartUp(String rule, String consumer, String arg) {
        Class<?> consumerClass = nested(consumer);
        // The class is registered as a plain bean. Any failure while it is set up during refresh
        // must end in MQConsumerException.
        assertThatThrownBy(() -> start(arg, context -> context.registerBean(consumerClass)))
                .hasRootCauseInstanceOf(MQConsumerException.class);
    }

    /**
     * Properties set on the builder are only defaults, so a command-line argument such as
     * "--ark.mq.name-server=" overrides the loopback address. The initializer runs before refresh.
     * The cast holds because a non-web application gets an annotation-config context, which is a
     * GenericApplicationContext.
     */
    private static void start(String arg, java.util.function.Consumer<GenericApplicationContext> registrar) {
        new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).properties("ark.mq.name-server=127.0.0.1:9876")
                .initializers(context -> registrar.accept((GenericApplicationContext) context)).run(arg).close();
    }

    /**
     * Builds the binary name Outer$Inner, for example MqStartupCheckTest$BadReturn. A misspelt CSV
     * cell therefore surfaces as IllegalArgumentException, not as the expected MQ exception.
     */
    private static Class<?> nested(String name) {
        try {
            return Class.forName(MqStartupCheckTest.class.getName() + "$" + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Declares no beans of its own, so the context holds only what EnableMQ brings in plus what a
     * row registers. It has no TransactionMessageManage bean, and the SyncTx row depends on that.
     */
    @Configuration
    @EnableMQ
    static class App {
    }

    /**
     * Every placeholder has a default, so each Checked row changes just one value through its
     * argument.
     */
    @RocketProducer(groupId = "${check.group:GID_check}", sendMsgTimeoutMillis = "${check.timeout:3000}")
    interface Checked {
        @RocketMessage(topic = "${check.topic:check_topic}", tag = "${check.tag:check}", delayTime = "${check.delay:0}")
        void send(String body);
    }

    @RocketProducer(groupId = "GID_check")
    interface Unset {
        /**
         * "${check.unset}" has no default and no row sets it, so the topic cannot be resolved.
         */
        @RocketMessage(topic = "${check.unset}", tag = "check")
        void send(String body);
    }

    @RocketProducer(groupId = "GID_check")
    interface Unannotated {
        /**
         * The method has no RocketMessage annotation.
         */
        void send(String body);
    }

    @RocketProducer(groupId = "GID_check")
    interface BadParams {
        /**
         * Takes an Integer body, where the other producers here take a String.
         */
        @RocketMessage(topic = "check_topic", tag = "check")
        void send(Integer body);
    }

    @RocketProducer(groupId = "GID_check")
    interface SyncCallback {
        /**
         * No sendType is given, so the annotation default applies, which the row treats as a sync
         * send. Yet the method takes a success callback.
         */
        @RocketMessage(topic = "check_topic", tag = "check")
        void send(String body, FsSendSuccessCallback callback);
    }

    @RocketProducer(groupId = "GID_check")
    interface BadReturn {
        /**
         * Returns String, where the other producers here return void or FsSendResult.
         */
        @RocketMessage(topic = "check_topic", tag = "check")
        String send(String body);
    }

    @RocketProducer(groupId = "GID_check")
    interface OnewayResult {
        /**
         * A one-way send declared to return FsSendResult.
         */
        @RocketMessage(topic = "check_topic", tag = "check", sendType = ProducerSendTypeEnum.ONEWAY)
        FsSendResult send(String body);
    }

    @RocketProducer(groupId = "GID_check")
    interface AsyncTx {
        /**
         * A transaction message combined with the ASYNC send type.
         */
        @TransactionMessage
        @RocketMessage(topic = "check_topic", tag = "check", sendType = ProducerSendTypeEnum.ASYNC)
        void send(String body);
    }

    @RocketProducer(groupId = "GID_check")
    interface SyncTx {
        /**
         * The row expects this to fail because App provides no TransactionMessageManage bean.
         */
        @TransactionMessage
        @RocketMessage(topic = "check_topic", tag = "check")
        FsSendResult send(String body);
    }

    /**
     * The listener itself is well formed; its rows fail through the name-server argument.
     */
    @RocketConsumer(topic = "check_topic")
    public static class GoodListener {
        @RocketListener(tags = "check", groupId = "GID_check")
        public void onMessage(String body) {
        }
    }

    @RocketConsumer(topic = "check_topic")
    public static class TwoParams {
        /**
         * Takes two parameters.
         */
        @RocketListener(tags = "check", groupId = "GID_check")
        public void onMessage(String body, String other) {
        }
    }

    @RocketConsumer(topic = "check_topic")
    public static class IntegerParam {
        /**
         * Takes an Integer parameter.
         */
        @RocketListener(tags = "check", groupId = "GID_check")
        public void onMessage(Integer body) {
        }
    }

    @RocketConsumer(topic = "check_topic")
    public static class StringReturn {
        /**
         * Returns a value instead of void.
         */
        @RocketListener(tags = "check", groupId = "GID_check")
        public String onMessage(String body) {
            return body;
        }
    }

    @RocketConsumer(topic = "check_topic")
    public static class BlankGroup {
        /**
         * The empty default after the colon makes groupId resolve to an empty string, because the
         * "--none" row sets no check.group.
         */
        @RocketListener(tags = "check", groupId = "${check.group:}")
        public void onMessage(String body) {
        }
    }

    @RocketConsumer(topic = "check_topic")
    public static class BlankTags {
        /**
         * A single space: blank, though not empty.
         */
        @RocketListener(tags = " ", groupId = "GID_check")
        public void onMessage(String body) {
        }
    }
}
