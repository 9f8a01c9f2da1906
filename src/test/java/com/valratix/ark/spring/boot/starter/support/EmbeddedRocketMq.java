/*
 * Runs a name server and one broker inside the test JVM, kept in static fields and shared by every
 * caller. start is synchronized and treats a non-null address as already started. The first call
 * builds both servers in one temporary directory, and later calls only add topics. After boot and
 * after each topic update it polls the name server until a route exists, so clients built right
 * after start can find it. deadAddress hands out a just-released port for tests that need
 * connections to fail.
 */
package com.valratix.ark.spring.boot.starter.support;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * RocketMQ 4.9.7 name server and broker started once per JVM on free loopback ports, with a
 * temporary store, small mapped files and one-second retry delays.
 */
public final class EmbeddedRocketMq {

    private static NamesrvController namesrv;
    private static BrokerController broker;
    private static String address;

    private EmbeddedRocketMq() {
    }

    /**
     * Starts the servers when not yet running, creates the given topics (one queue each; pass
     * "%RETRY%" + group for a consumer that retries) and waits until the name server routes them.
     *
     * @return the name server address, for ark.mq.name-server
     */
    public static synchronized String start(String... topics) throws Exception {
        if (address == null) {
            // Set before any controller is created, since the remoting layer reads this property
            // as the version stamped on its commands.
            System.setProperty("rocketmq.remoting.version", Integer.toString(MQVersion.CURRENT_VERSION));
            Path store = Files.createTempDirectory("ark-rocketmq");
            NamesrvConfig namesrvConfig = new NamesrvConfig();
            namesrvConfig.setKvConfigPath(store.resolve("kvConfig.json").toString());
            namesrvConfig.setConfigStorePath(store.resolve("namesrv.properties").toString());
            NettyServerConfig namesrvNetty = new NettyServerConfig();
            namesrvNetty.setListenPort(freePort());
            namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
            namesrv.initialize();
            namesrv.start();
            address = "127.0.0.1:" + namesrvNetty.getListenPort();

            BrokerConfig brokerConfig = new BrokerConfig();
            brokerConfig.setBrokerName("ark-test-broker");
            brokerConfig.setBrokerIP1("127.0.0.1");
            brokerConfig.setNamesrvAddr(address);
            NettyServerConfig brokerNetty = new NettyServerConfig();
            // the broker also listens on port - 2 (VIP channel)
            int port = freePort();
            // For example, if freePort gives 50000, port 49998 must also bind, or a new port is
            // drawn.
            while (!isFree(port - 2)) {
                port = freePort();
            }
            brokerNetty.setListenPort(port);
            MessageStoreConfig storeConfig = new MessageStoreConfig();
            storeConfig.setStorePathRootDir(store.toString());
            storeConfig.setStorePathCommitLog(store.resolve("commitlog").toString());
            // Commit log files are 16 MiB and consume queue files are 20 * 10000 bytes, which is
            // ten thousand 20-byte entries. This keeps the temporary store small.
            storeConfig.setMappedFileSizeCommitLog(16 * 1024 * 1024);
            storeConfig.setMappedFileSizeConsumeQueue(20 * 10000);
            storeConfig.setHaListenPort(freePort());
            // Eighteen levels, all one second, so a retried message comes back after one second
            // whatever its retry count.
            storeConfig.setMessageDelayLevel("1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s");
            broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
            broker.initialize();
            broker.start();
            // TBW102 is the broker's default topic, so a route for it shows the broker has
            // registered with the name server.
            awaitRoute("TBW102");
        }
        for (String topic : topics) {
            // Each topic gets one read and one write queue and is readable and writable. Calling
            // again for a known topic replaces its config.
            broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 1, 1, PermName.PERM_READ | PermName.PERM_WRITE));
        }
        // Forced registration pushes the new topics to the name server now instead of at the next
        // periodic heartbeat.
        broker.registerBrokerAll(true, false, true);
        for (String topic : topics) {
            awaitRoute(topic);
        }
        return address;
    }

    /**
     * A loopback address where nothing listens.
     */
    public static String deadAddress() throws Exception {
        return "127.0.0.1:" + freePort();
    }

    private static void awaitRoute(String topic) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        // Polls every 100 ms for up to 30 seconds. A null route means the topic is not yet
        // registered.
        while (namesrv.getRouteInfoManager().pickupTopicRouteData(topic) == null) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("no route for " + topic);
            }
            Thread.sleep(100);
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static boolean isFree(int port) {
        try (ServerSocket ignored = new ServerSocket(port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
