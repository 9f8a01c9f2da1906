package com.valratix.ark.spring.boot.starter.example;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.valratix.ark.spring.boot.starter.annotation.encrypt.EnableDbSensitiveEncrypt;
import com.valratix.ark.spring.boot.starter.annotation.mq.EnableMQ;
import com.valratix.ark.spring.boot.starter.annotation.mq.EnableMQTraceId;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketConsumer;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketListener;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketMessage;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketMessageAsync;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketProducer;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketProducerScan;
import com.valratix.ark.spring.boot.starter.constant.MQConstant;
import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessage;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendResult;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendSuccessCallback;
import com.valratix.ark.spring.boot.starter.core.sensitive.encrypt.FieldEncryptExecutor;
import com.valratix.ark.spring.boot.starter.enums.ProducerSendTypeEnum;
import com.valratix.ark.spring.boot.starter.support.EmbeddedRocketMq;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The README's example: starts an in-process RocketMQ, sends a message each way, prints what the
 * listener receives with its trace id, encrypts and decrypts a field, and exits.
 */
@Configuration
@EnableMQ
@EnableMQTraceId
@EnableDbSensitiveEncrypt
@RocketProducerScan
@Import(ArkExampleApplication.ExampleListener.class)
public class ArkExampleApplication {

    static final String TOPIC = "ark_example_topic";
    static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    static final String KEYS = "{\"mainSecretName\":\"main\",\"searchKeywordsSecretName\":\"search\",\"secretList\":["
            + "{\"secretName\":\"main\",\"keyId\":\"1\",\"algorithmType\":\"AES\",\"seed\":\"example-main-seed\"},"
            + "{\"secretName\":\"search\",\"keyId\":\"2\",\"algorithmType\":\"MD5\",\"seed\":\"example-search-seed\"}]}";

    public static void main(String[] args) throws Exception {
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
        String nameServer = EmbeddedRocketMq.start(TOPIC);
        System.out.println("RocketMQ name server: " + nameServer);
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ArkExampleApplication.class)
                .web(WebApplicationType.NONE).logStartupInfo(false)
                .properties("ark.mq.name-server=" + nameServer, "ark.sensitive.secrekey.config=" + KEYS,
                        "logging.level.root=WARN", "spring.main.banner-mode=off")
                .run(args)) {
            ExampleProducer producer = context.getBean(ExampleProducer.class);
            MDC.put(MQConstant.TRACE_ID, "example-trace-id");
            FsSendResult result = producer.sendSync("hello, sync");
            System.out.println("sync sent:    success=" + result.isSuccess() + " messageId=" + result.getMessageId() + " key=" + result.getKey());
            producer.sendOneway("hello, one-way");
            System.out.println("one-way sent");
            producer.sendAsync("hello, async", (sendResult, sendContext) ->
                    System.out.println("async sent:   success=" + sendResult.isSuccess() + " messageId=" + sendResult.getMessageId()));
            MDC.remove(MQConstant.TRACE_ID);
            for (int i = 0; i < 3; i++) {
                System.out.println("received:     " + received.poll(30, TimeUnit.SECONDS));
            }

            FieldEncryptExecutor executor = context.getBean(FieldEncryptExecutor.class);
            String ciphertext = executor.encrypt("13800000000");
            System.out.println("encrypted:    " + ciphertext);
            System.out.println("decrypted:    " + executor.decrypt(ciphertext));
            System.out.println("search keys:  " + executor.encryptSearchKeywords("1380"));
        }
        // the in-process broker's threads would keep the JVM alive
        System.exit(0);
    }

    @RocketProducer(groupId = "GID_ark_example")
    public interface ExampleProducer {
        @RocketMessage(topic = TOPIC, tag = "sync", msgKeyPrefix = "example_")
        FsSendResult sendSync(String body);

        @RocketMessage(topic = TOPIC, tag = "oneway", sendType = ProducerSendTypeEnum.ONEWAY)
        void sendOneway(String body);

        @RocketMessageAsync(topic = TOPIC, tag = "async")
        void sendAsync(String body, FsSendSuccessCallback callback);
    }

    @RocketConsumer(topic = TOPIC)
    public static class ExampleListener {
        @RocketListener(tags = "sync||oneway||async", groupId = "GID_ark_example_consumer")
        public void onMessage(FsMessage message) {
            received.add("[" + message.getTag() + "] " + message.getContent() + " traceId=" + MDC.get(MQConstant.TRACE_ID));
        }
    }
}
