/*
 * Checks transactional sends against an embedded broker and a real MariaDB or MySQL table,
 * tp_lifecircle_mq_retry. Inside a TransactionTemplate transaction, a send writes a row: the
 * commit path leaves it at RETRY_STATE 1, and a rollback removes it with no message delivered.
 * Outside any transaction, the send writes no row. The data source bean creates the table from a
 * classpath script and empties it at start, and the listener collects bodies in a shared set that
 * the tests poll. Each test uses its own message bodies, so retryStates can pick out a test's rows
 * by content.
 */
package com.valratix.ark.spring.boot.starter.mq.tx;

import static com.valratix.ark.spring.boot.starter.support.Await.await;
import static org.assertj.core.api.Assertions.assertThat;

import com.valratix.ark.spring.boot.starter.annotation.mq.EnableMQ;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketConsumer;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketListener;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketMessage;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketProducer;
import com.valratix.ark.spring.boot.starter.annotation.mq.RocketProducerScan;
import com.valratix.ark.spring.boot.starter.annotation.mq.TransactionMessage;
import com.valratix.ark.spring.boot.starter.core.mq.base.FsMessage;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsMessageSendContext;
import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendResult;
import com.valratix.ark.spring.boot.starter.core.mq.rocketmq.producer.transaction.DefaultTransactionMessageManageImpl;
import com.valratix.ark.spring.boot.starter.support.EmbeddedRocketMq;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Needs MariaDB (or MySQL): ark.test.jdbc-url / ARK_TEST_JDBC_URL, default
 * jdbc:mariadb://localhost:3306/ark_test with user and password "ark".
 */
@SpringBootTest(classes = TransactionMessageTest.App.class, properties = "ark.mq.consume.default-thread-num=2")
class TransactionMessageTest {

    static final String TOPIC = "ark_tx_topic";
    /**
     * Static and concurrent because the Spring-created listener adds to it from consumer threads
     * while the tests read.
     */
    static final Set<String> received = ConcurrentHashMap.newKeySet();

    @DynamicPropertySource
    static void mq(DynamicPropertyRegistry registry) throws Exception {
        String nameServer = EmbeddedRocketMq.start(TOPIC);
        registry.add("ark.mq.name-server", () -> nameServer);
    }

    @Autowired
    TxProducer producer;
    @Autowired
    TransactionTemplate transactionTemplate;
    @Autowired
    JdbcTemplate jdbcTemplate;
    @Autowired
    DefaultTransactionMessageManageImpl transactionMessageManage;

    @Test
    void commitSendsTheMessageAndMarksTheRowSent() {
        // The send runs inside the template's transaction; execute returns its result after the
        // commit.
        FsSendResult result = transactionTemplate.execute(status -> producer.send("commit-body"));
        assertThat(result.isSuccess()).isTrue();
        await(() -> received.contains("commit-body") ? true : null);
        // Exactly one row, in state 1: the send wrote a single row, and the commit path updated
        // it.
        assertThat(retryStates("commit-body")).containsExactly(1);
    }

    @Test
    void rollbackLeavesNoRowAndNoMessage() {
        transactionTemplate.execute(status -> {
            producer.send("rollback-body");
            // Inside the transaction, JdbcTemplate uses the thread-bound connection, so it sees
            // the uncommitted row, still in state 0.
            assertThat(retryStates("rollback-body")).containsExactly(0);
            // Marking the transaction rollback-only makes execute roll back instead of commit,
            // without throwing.
            status.setRollbackOnly();
            return null;
        });
        // The row is gone, which shows it was written on the transaction's connection.
        assertThat(retryStates("rollback-body")).isEmpty();
        // one queue: a later message arrives after anything sent before it
        assertThat(producer.send("marker-body").isSuccess()).isTrue();
        await(() -> received.contains("marker-body") ? true : null);
        assertThat(received).doesNotContain("rollback-body");
    }

    @Test
    void outsideATransactionItIsAnOrdinarySyncSend() {
        FsSendResult result = producer.send("plain-body");
        // A sync send outside a transaction still returns a message id.
        assertThat(result.getMessageId()).isNotBlank();
        await(() -> received.contains("plain-body") ? true : null);
        // With no transaction there is no row.
        assertThat(retryStates("plain-body")).isEmpty();
    }

    @Test
    void statusUpdateWithNoTransactionBoundMarksTheRowSent() {
        // as from an async send callback: no transaction is bound to the data source
        jdbcTemplate.update("INSERT INTO tp_lifecircle_mq_retry (original_date, content, msg_type, start_deliver_time) VALUES (?, ?, ?, ?)",
                20261217L, "unbound-body", 1, 0L);
        // The generated ID is read back as text, which is the form setTransactionMessageId takes
        // here.
        FsMessage message = new FsMessage();
        message.setTransactionMessageId(jdbcTemplate.queryForObject("SELECT ID FROM tp_lifecircle_mq_retry WHERE content = ?", String.class, "unbound-body"));
        FsMessageSendContext context = new FsMessageSendContext();
        context.setFsMessage(message);
        // No transaction is bound to the data source, yet the update must still persist; a true
        // result together with state 1 shows that it did.
        assertThat(transactionMessageManage.updateMsgSendStatusToSuccess(context)).isTrue();
        assertThat(retryStates("unbound-body")).containsExactly(1);
    }

    /**
     * Returns one entry per row with that content. An empty list means no row; [0] or [1] means
     * one row in that state.
     */
    private java.util.List<Integer> retryStates(String content) {
        return jdbcTemplate.queryForList("SELECT RETRY_STATE FROM tp_lifecircle_mq_retry WHERE content = ?", Integer.class, content);
    }

    @RocketProducer(groupId = "GID_ark_tx")
    public interface TxProducer {
        /**
         * No sendType is given, so the annotation default applies; MqStartupCheckTest shows that
         * an ASYNC send type is rejected together with TransactionMessage.
         */
        @TransactionMessage
        @RocketMessage(topic = TOPIC, tag = "tx")
        FsSendResult send(String body);
    }

    @RocketConsumer(topic = TOPIC)
    public static class TxConsumer {
        @RocketListener(tags = "tx", groupId = "GID_ark_tx_consumer")
        public void onMessage(String body) {
            received.add(body);
        }
    }

    @Configuration
    @EnableMQ
    @RocketProducerScan(basePackages = "com.valratix.ark.spring.boot.starter.mq.tx")
    @Import(TxConsumer.class)
    static class App {

        @Bean
        DataSource dataSource(@Value("${ark.test.jdbc-url:jdbc:mariadb://localhost:3306/ark_test}") String url,
                              @Value("${ark.test.jdbc-user:ark}") String user, @Value("${ark.test.jdbc-password:ark}") String password) {
            // DriverManagerDataSource opens a new connection on every request and pools nothing.
            DataSource dataSource = new DriverManagerDataSource(url, user, password);
            new ResourceDatabasePopulator(new ClassPathResource("sql/tp_lifecircle_mq_retry.sql")).execute(dataSource);
            // Emptying the table after the script runs keeps rows left by earlier runs from
            // breaking the exact-count assertions.
            new JdbcTemplate(dataSource).update("DELETE FROM tp_lifecircle_mq_retry");
            return dataSource;
        }

        @Bean
        DefaultTransactionMessageManageImpl transactionMessageManage(DataSource dataSource) {
            // Shares the data source with the transaction manager below, which is what lets its
            // row roll back with the template's transaction.
            return new DefaultTransactionMessageManageImpl(dataSource);
        }

        @Bean
        TransactionTemplate transactionTemplate(DataSource dataSource) {
            // The transaction manager binds a connection from this same data source to the thread,
            // and the JdbcTemplate reuses it inside execute.
            return new TransactionTemplate(new DataSourceTransactionManager(dataSource));
        }

        @Bean
        JdbcTemplate jdbcTemplate(DataSource dataSource) {
            return new JdbcTemplate(dataSource);
        }
    }
}
