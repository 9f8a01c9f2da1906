/*
 * Builds the common FsSendResult from a message. It records the success flag and copies the
 * message key, and leaves messageId unset so callers such as the synchronous send can fill it from
 * the broker result.
 */
package com.valratix.ark.spring.boot.starter.core.mq.base;

import com.valratix.ark.spring.boot.starter.core.mq.base.producer.FsSendResult;

/**
 * 消息转换
 *
 */
public class FsMessageConvert {

    /**
     * 根据消息构建发送结果
     *
     * @param fsMessage 消息
     * @param success   是否成功
     * @return 发送结果
     */
    public static FsSendResult buildSendResult(FsMessage fsMessage, boolean success) {
        FsSendResult sendResult = new FsSendResult();
        sendResult.setSuccess(success);
        sendResult.setKey(fsMessage.getKey());
        return sendResult;
    }
}
