-- 本地消息表: 事务消息在业务事务中写入, 事务提交并发送成功后 RETRY_STATE 更新为 1
CREATE TABLE IF NOT EXISTS `tp_lifecircle_mq_retry` (
  `ID` BIGINT NOT NULL AUTO_INCREMENT,
  `original_date` BIGINT NOT NULL COMMENT '写入日期 yyyyMMdd',
  `topic` VARCHAR(255) NOT NULL DEFAULT '',
  `msg_key` VARCHAR(255) NOT NULL DEFAULT '',
  `tag` VARCHAR(255) NOT NULL DEFAULT '',
  `content` TEXT NOT NULL,
  `producer_group` VARCHAR(255) NOT NULL DEFAULT '',
  `msg_type` INT NOT NULL COMMENT '1: 事务消息',
  `start_deliver_time` BIGINT NOT NULL COMMENT '本地回查超时时刻(毫秒)',
  `RETRY_STATE` INT NOT NULL DEFAULT 0 COMMENT '0: 未发送, 1: 发送成功',
  PRIMARY KEY (`ID`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
