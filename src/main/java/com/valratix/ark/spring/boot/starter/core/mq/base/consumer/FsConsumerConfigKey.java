/*
 * Same fields as the consumer model properties, under a separate type adding nothing.
 */
package com.valratix.ark.spring.boot.starter.core.mq.base.consumer;

import lombok.Data;

@Data
public class FsConsumerConfigKey extends FsConsumerModelProperties {
}
