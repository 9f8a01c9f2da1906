package com.valratix.ark.spring.boot.starter.constant;

/**
 * mq相關配置的key
 * 
 */
public class MqConfigConstant {

  /** nameServer_ADDR */
  public static final String NAME_SERVER_ADDR = "${ark.mq.name-server:}";

  /** 生產者默認的groupId */
  public static final String PRODUCER_DEFAULT_GROUP = "${ark.mq.producer.default-group:}";

  /** 發送消息的超時時間 */
  public static final String PRODUCER_SEND_MSG_TIMEOUT = "${ark.mq.producer.send-msg-timeout:10000}";

  /** 生產者做內容編碼的編碼 */
  public static final String PRODUCER_CONTENT_CHARSET = "${ark.mq.producer.content-charset:UTF-8}";

  /** 事務消息回查超時時間 */
  public static final String PRODUCER_TRANSACTION_TIME_OUT = "${ark.mq.producer.time.out:10000}";

  /** 消費者消費編碼 */
  public static final String CONSUME_CONTENT_CHARSET = "${ark.mq.consume.content-charset:UTF-8}";

  /** 默認線程數 */
  public static final String CONSUME_DEFAULT_THREAD_NUM =
      "${ark.mq.consume.default-thread-num:8}";

  /** 默認重試次數 */
  public static final String CONSUME_DEFAULT_MAX_RECONSUME_TIMES =
      "${ark.mq.consume.default-max-reconsume-times:16}";

  /** 默認超時時間 */
  public static final String CONSUME_DEFAULT_TIMEOUT =
      "${ark.mq.consume.default-consume-timeout:15}";
}
