/*
 * Runs the MQ starter against an embedded broker and a mock Apollo server. It then edits Apollo
 * properties to check two things: a changed listener tag restarts the consumer on the new tag, and
 * a changed access key replaces the producer behind the proxy. The listener records "tag:content"
 * into a shared static set that the tests poll through await; their lambdas return null to keep
 * waiting. Both servers start in the DynamicPropertySource hook, before the context exists, and
 * the mock server stops after all tests.
 */
package com.valratix.ark.spring.boot.starter.mq.reload;

import static com.valratix.ark.spring.boot.starter.support.Await.await;
import static org.assertj.core.api.Assertions.assertThat;

import com.ctrip.framework.apollo.mockserver.EmbeddedApollo;
import com.valratix.ark.spring.boot.starter.annotation.mq.EnableMQ;
import com.valratix.ark.spring.boot.starter.annotation.mq.EnableMQApolloDynamicUpdate;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketConsumer;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketListener;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketMessage;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketProducer;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketProducerScan;
import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessage;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendResult;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.IValratixProducer;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.consumer.AbstractConsumerContainer;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer.RocketProducerProxyHandler;
import com.valratix.ark.spring.boot.starter.support.EmbeddedRocketMq;
import com.valratix.ark.spring.boot.starter.util.ThreadUtil;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Apollo's mock server serves the application namespace to the real apollo-client.
 */
@SpringBootTest(classes = ApolloReloadTest.App.class, properties = {"test.reload.tags=tagA",
        "ark.mq.consume.restart.max-delay-time=1", "ark.mq.consume.default-thread-num=2"})
class ApolloReloadTest {

    static final String TOPIC = "ark_reload_topic";
    // Static so that the Spring-created listener and the test share one set. Concurrent because
    // listener threads add to it while the test reads.
    static final Set<String> received = ConcurrentHashMap.newKeySet();
    // Static because the DynamicPropertySource and AfterAll hooks are static methods; one server
    // serves the whole class.
    static final MockApollo apollo = new MockApollo();

    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) throws Throwable {
        // app.id and the cache directory are system properties read by apollo-client, so they must
        // be set before the context is built. A fresh temporary directory keeps a namespace cached
        // by an earlier run from being read.
        System.setProperty("app.id", "ark-test");
        System.setProperty("apollo.cache-dir", Files.createTempDirectory("ark-apollo").toString());
        apollo.start();
        // The embedded broker reports its name-server address, which replaces any configured
        // ark.mq.name-server.
        String nameServer = EmbeddedRocketMq.start(TOPIC);
        registry.add("ark.mq.name-server", () -> nameServer);
    }

    @AfterAll
    static void stopApollo() {
        apollo.after();
    }

    @Autowired
    ReloadProducer producer;
    @Autowired
    AbstractConsumerContainer consumerContainer;

    @Test
    void changedTagsRestartTheConsumerOnTheNewTag() {
        // Proves the consumer is live on tagA before anything changes.
        producer.sendA("before");
        await(() -> received.contains("tagA:before") ? true : null);

        apollo.addOrModifyProperty("application", "test.reload.tags", "tagB");
        // Polls the first consumer in the container, the only consumer App imports, until its tags
        // read tagB. The setting can change before the restarted consumer actually receives
        // messages.
        await(() -> "tagB".equals(consumerContainer.getValratixConsumerList().get(0).getConsumerModel()
                .getConsumerProperties().getTags()) ? true : null);
        // the restarted consumer is live once a tagB probe arrives
        AtomicInteger probe = new AtomicInteger();
        // Each attempt sends a new numbered probe and spins for up to 2000 ms waiting for that
        // exact body. A probe lost during the restart therefore cannot stall the wait: if probe-1
        // is lost and probe-2 is seen, the await ends.
        await(() -> {
            String body = "probe-" + probe.incrementAndGet();
            producer.sendB(body);
            long until = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < until && !received.contains("tagB:" + body)) {
                Thread.yield();
            }
            return received.contains("tagB:" + body) ? true : null;
        });
        // The tagA message goes out before the tagB one, so by the time tagB:after arrives,
        // tagA:after has had its chance to be consumed. The restarted consumer must have left it
        // out.
        producer.sendA("after");
        producer.sendB("after");
        await(() -> received.contains("tagB:after") ? true : null);
        assertThat(received).doesNotContain("tagA:after");
    }

    @Test
    void changedAccessKeyRestartsTheProducer() {
        // The injected producer is a JDK proxy. Its handler holds the model and the current
        // underlying producer, which is captured here to compare by reference.
        RocketProducerProxyHandler handler = (RocketProducerProxyHandler) Proxy.getInvocationHandler(producer);
        IValratixProducer before = handler.getProducer();
        // ak-0 is the placeholder default, because Apollo has not yet set test.reload.ak.
        assertThat(handler.getFsProducerModel().getAccessKey()).isEqualTo("ak-0");

        apollo.addOrModifyProperty("application", "test.reload.ak", "ak-2");
        // Waits for a new producer object, not merely a changed key on the same object.
        await(() -> handler.getProducer() != before ? true : null);
        assertThat(handler.getFsProducerModel().getAccessKey()).isEqualTo("ak-2");
        // The replacement producer must still be able to send.
        assertThat(producer.sendA("after-restart").isSuccess()).isTrue();
    }

    @Test
    void anInterruptDuringTheRestartDelayStaysVisible() {
        // Sets the flag first so that the sleep runs on an interrupted thread. Thread.interrupted
        // both checks and clears the flag, so the thread is not left interrupted for later tests.
        Thread.currentThread().interrupt();
        ThreadUtil.sleep(1);
        assertThat(Thread.interrupted()).isTrue();
    }

    // Makes EmbeddedApollo's protected before and after callable from the static JUnit 5 hooks.
    static class MockApollo extends EmbeddedApollo {
        void start() throws Throwable {
            before();
        }

        @Override
        public void after() {
            super.after();
        }
    }

    @RocketProducer(groupId = "GID_ark_reload", accessKey = "${test.reload.ak:ak-0}")
    public interface ReloadProducer {
        @RocketMessage(topic = TOPIC, tag = "tagA")
        FsSendResult sendA(String body);

        @RocketMessage(topic = TOPIC, tag = "tagB")
        FsSendResult sendB(String body);
    }

    @RocketConsumer(topic = TOPIC)
    public static class ReloadConsumer {
        /**
         * Starts as tagA from the SpringBootTest properties; later it is whatever value Apollo
         * sets.
         */
        @RocketListener(tags = "${test.reload.tags}", groupId = "GID_ark_reload_consumer")
        public void onMessage(FsMessage message) {
            received.add(message.getTag() + ":" + message.getContent());
        }
    }

    // The reload tests rely on EnableMQApolloDynamicUpdate. The scan picks up ReloadProducer from
    // this package, and the consumer is imported explicitly.
    @Configuration
    @EnableMQ
    @EnableMQApolloDynamicUpdate
    @RocketProducerScan(basePackages = "com.valratix.ark.spring.boot.starter.mq.reload")
    @Import(ReloadConsumer.class)
    static class App {
    }
}
