package com.valratix.ark.spring.boot.starter.mq;

import static com.valratix.ark.spring.boot.starter.support.Await.await;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.bean.ProducerBean;
import com.valratix.ark.spring.boot.starter.annotation.mq.EnableMQ;
import com.valratix.ark.spring.boot.starter.annotation.mq.EnableMQTraceId;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketConsumer;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketListener;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketProducerScan;
import com.valratix.ark.spring.boot.starter.constant.MQConstant;
import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessage;
import com.valratix.ark.spring.boot.starter.core.mq.base.FsMqCustomConfig;
import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.FsConsumerInterceptor;
import com.valratix.ark.spring.boot.starter.core.mq.base.consumer.IValratixConsumer;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsMessageSendContext;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsProducerInterceptor;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendExceptionHolder;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendResult;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.consumer.AbstractConsumerContainer;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer.RocketProducerProxyHandler;
import com.valratix.ark.spring.boot.starter.exception.MQProducerException;
import com.valratix.ark.spring.boot.starter.mq.producer.FailingProducer;
import com.valratix.ark.spring.boot.starter.mq.producer.ReuseProducer;
import com.valratix.ark.spring.boot.starter.mq.producer.TestProducer;
import com.valratix.ark.spring.boot.starter.support.EmbeddedRocketMq;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.aop.framework.autoproxy.BeanNameAutoProxyCreator;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.Order;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(classes = MqEndToEndTest.App.class, properties = {"test.topic=" + MqEndToEndTest.TOPIC,
        "test.key-prefix=order_", "ark.mq.consume.default-thread-num=2", "ark.mq.producer.content-charset=GBK",
        "ark.mq.consume.content-charset=GBK"})
class MqEndToEndTest {

    static final String TOPIC = "ark_e2e_topic";
    static final Map<String, FsMessage> received = new ConcurrentHashMap<>();
    static final Map<String, String> traceIds = new ConcurrentHashMap<>();
    static final List<String> events = new CopyOnWriteArrayList<>();

    @DynamicPropertySource
    static void mq(DynamicPropertyRegistry registry) throws Exception {
        String nameServer = EmbeddedRocketMq.start(TOPIC, "%RETRY%GID_ark_main", "%RETRY%GID_ark_void",
                "%RETRY%GID_ark_bool", "%RETRY%GID_ark_action");
        registry.add("ark.mq.name-server", () -> nameServer);
        String dead = EmbeddedRocketMq.deadAddress();
        registry.add("test.dead-namesrv", () -> dead);
    }

    @Autowired
    TestProducer producer;
    @Autowired
    FailingProducer failingProducer;
    @Autowired
    ReuseProducer reuseProducer;
    @Autowired
    ProducerBean contextProducerBean;
    @Autowired
    AbstractConsumerContainer consumerContainer;
    @Autowired
    MainConsumer mainConsumer;

    @Test
    void syncSendIsConsumedWithResolvedPlaceholders() {
        // the listener bean is a class-based proxy, and bodies are encoded and decoded in GBK
        assertThat(AopUtils.isCglibProxy(mainConsumer)).isTrue();
        FsSendResult result = producer.sendSync("同步-body");
        assertThat(result.isSuccess()).isTrue();
        assertThat(result.getMessageId()).isNotBlank();
        assertThat(result.getKey()).startsWith("order_");
        FsMessage message = await(() -> received.get("同步-body"));
        assertThat(message.getTopic()).isEqualTo(TOPIC);
        assertThat(message.getTag()).isEqualTo("sync");
    }

    @Test
    void failedSyncAndOneWaySendsThrowOnlyWhenAsked() {
        assertThatThrownBy(() -> failingProducer.sendOrThrow("lost")).isInstanceOf(MQProducerException.class);
        assertThat(failingProducer.send("lost").isSuccess()).isFalse();

        assertThatThrownBy(() -> failingProducer.sendOnewayOrThrow("lost-oneway")).isInstanceOf(MQProducerException.class);
        failingProducer.sendOneway("lost-oneway-quiet");
        assertThat(events).contains("P10.after:lost-oneway-quiet:false");
    }

    @Test
    void oneWaySendArrives() {
        producer.sendOneway("oneway-body");
        assertThat(await(() -> received.get("oneway-body")).getTag()).isEqualTo("oneway");
    }

    @Test
    void asyncSendCallsBackOnSuccessAndOnError() throws Exception {
        CompletableFuture<FsSendResult> success = new CompletableFuture<>();
        producer.sendAsync("async-body", (result, context) -> success.complete(result));
        assertThat(success.get(30, TimeUnit.SECONDS).getMessageId()).isNotBlank();
        assertThat(await(() -> received.get("async-body")).getTag()).isEqualTo("async");

        CompletableFuture<FsSendExceptionHolder> error = new CompletableFuture<>();
        failingProducer.sendAsync("lost", (result, context) -> error.cancel(false),
                (holder, context) -> error.complete(holder));
        assertThat(error.get(30, TimeUnit.SECONDS).getException()).isNotNull();
    }

    @Test
    void delayedSendCarriesStartDeliverTime() {
        long before = System.currentTimeMillis();
        assertThat(producer.sendDelayed("delay-body").isSuccess()).isTrue();
        assertThat(await(() -> received.get("delay-body")).getSendTime()).isGreaterThanOrEqualTo(before + 3000);
    }

    @Test
    void everyListenerShapeIsRedeliveredAfterThrowFalseOrReconsumeLater() {
        producer.sendShape("shape-body");
        await(() -> events.stream().filter(e -> e.startsWith("shape:")).count() >= 6 ? true : null);
        assertThat(events.stream().filter(e -> e.startsWith("shape:")).collect(Collectors.toList()))
                .contains("shape:void:0", "shape:void:1", "shape:action:0", "shape:action:1")
                .filteredOn("shape:bool"::equals).hasSize(2);
        // the interceptors hear the failure, then the success
        assertThat(events).contains("C10.after:shape-body:false", "C10.after:shape-body:true");
    }

    @Test
    void interceptorsRunInOrderAroundSendAndConsume() {
        producer.sendSync("order-body");
        await(() -> received.get("order-body"));
        await(() -> events.contains("C20.after:order-body:true") ? true : null);
        // the listener may start before the sender returns, so each side is checked on its own
        assertThat(events.stream().filter(e -> e.startsWith("P") && e.contains(":order-body")).collect(Collectors.toList()))
                .containsExactly("P10.before:order-body", "P20.before:order-body", "P10.after:order-body:true", "P20.after:order-body:true");
        assertThat(events.stream().filter(e -> e.startsWith("C") && e.contains(":order-body")).collect(Collectors.toList()))
                .containsExactly("C10.before:order-body", "C20.before:order-body", "C10.after:order-body:true", "C20.after:order-body:true");
    }

    @Test
    void traceIdTravelsFromSenderToListener() throws Exception {
        MDC.put(MQConstant.TRACE_ID, "trace-e2e");
        try {
            producer.sendSync("trace-body");
        } finally {
            MDC.remove(MQConstant.TRACE_ID);
        }
        assertThat(await(() -> traceIds.get("trace-body"))).isEqualTo("trace-e2e");
        // a message sent without one gets a new trace id while it is consumed
        contextProducerBean.send(new Message(TOPIC, "sync", "bare-body".getBytes(StandardCharsets.UTF_8)));
        assertThat(await(() -> traceIds.get("bare-body"))).isNotBlank().isNotEqualTo("trace-e2e");
    }

    @Test
    void customConfigSuppliesTheKeys() {
        RocketProducerProxyHandler handler = (RocketProducerProxyHandler) Proxy.getInvocationHandler(producer);
        assertThat(handler.getFsProducerModel().getAccessKey()).isEqualTo("custom-ak");
        assertThat(handler.getFsProducerModel().getSecretKey()).isEqualTo("custom-sk");
        for (IValratixConsumer consumer : consumerContainer.getValratixConsumerList()) {
            assertThat(consumer.getConsumerModel().getConsumerProperties().getAccessKey()).isEqualTo("custom-ak");
        }
    }

    @Test
    void contextProducerBeanIsReusedForItsGroup() {
        assertThat(reuseProducer.send("reuse-body").isSuccess()).isTrue();
        assertThat(contextProducerBean.isStarted()).isTrue();
        await(() -> received.get("reuse-body"));
    }

    @Configuration
    @EnableMQ
    @EnableMQTraceId
    @RocketProducerScan(basePackages = "com.valratix.ark.spring.boot.starter.mq.producer")
    @Import({MainConsumer.class, ShapeConsumer.class, Second.class, First.class})
    static class App {

        @Bean
        static BeanNameAutoProxyCreator classProxy() {
            BeanNameAutoProxyCreator creator = new BeanNameAutoProxyCreator();
            creator.setBeanNames("*MainConsumer");
            creator.setProxyTargetClass(true);
            return creator;
        }

        @Bean
        FsMqCustomConfig fsMqCustomConfig() {
            FsMqCustomConfig config = new FsMqCustomConfig();
            config.setAliyunAccessKey("custom-ak");
            config.setAliyunSecretKey("custom-sk");
            return config;
        }

        @Bean
        ProducerBean reuseProducerBean(@Value("${ark.mq.name-server}") String nameServer) {
            Properties properties = new Properties();
            properties.setProperty("GROUP_ID", "GID_ark_reuse");
            properties.setProperty("AccessKey", "none");
            properties.setProperty("SecretKey", "none");
            properties.setProperty("NAMESRV_ADDR", nameServer);
            ProducerBean producerBean = new ProducerBean();
            producerBean.setProperties(properties);
            return producerBean;
        }
    }

    @RocketConsumer(topic = "${test.topic}")
    public static class MainConsumer {
        @RocketListener(tags = "sync||oneway||async||delay", groupId = "GID_ark_main")
        public void onMessage(FsMessage message) {
            traceIds.put(message.getContent(), MDC.get(MQConstant.TRACE_ID));
            received.put(message.getContent(), message);
        }
    }

    @RocketConsumer(topic = "${test.topic}")
    public static class ShapeConsumer {
        @RocketListener(tags = "shape", groupId = "GID_ark_void")
        public void onFsMessage(FsMessage message) {
            events.add("shape:void:" + message.getReconsumeTimes());
            if (message.getReconsumeTimes() == 0) {
                throw new IllegalStateException("fail once");
            }
        }

        @RocketListener(tags = "shape", groupId = "GID_ark_bool")
        public boolean onBody(String body) {
            boolean first = !events.contains("shape:bool");
            events.add("shape:bool");
            return !first;
        }

        @RocketListener(tags = "shape", groupId = "GID_ark_action")
        public Action onRaw(Message message) {
            events.add("shape:action:" + message.getReconsumeTimes());
            return message.getReconsumeTimes() == 0 ? Action.ReconsumeLater : Action.CommitMessage;
        }
    }

    /**
     * Records each hook as "P|C" + order + hook + ":" + body, and after a send or consume ":" + success.
     */
    abstract static class Recording implements FsProducerInterceptor, FsConsumerInterceptor {
        private final String name = getClass().getAnnotation(Order.class).value() + "";

        @Override
        public void beforeSend(FsMessageSendContext context) {
            events.add("P" + name + ".before:" + context.getFsMessage().getContent());
        }

        @Override
        public void afterSend(FsMessageSendContext context, FsSendResult sendResult) {
            events.add("P" + name + ".after:" + context.getFsMessage().getContent() + ":" + sendResult.isSuccess());
        }

        @Override
        public void beforeConsume(FsMessage message) {
            if (!"shape".equals(message.getTag())) {
                events.add("C" + name + ".before:" + message.getContent());
            }
        }

        @Override
        public void afterConsume(FsMessage message, boolean success) {
            events.add("C" + name + ".after:" + message.getContent() + ":" + success);
        }
    }

    @Order(20)
    static class Second extends Recording {
    }

    @Order(10)
    static class First extends Recording {
    }
}
