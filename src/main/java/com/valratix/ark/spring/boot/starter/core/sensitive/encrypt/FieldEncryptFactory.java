package com.valratix.ark.spring.boot.starter.core.sensitive.encrypt;

import com.valratix.ark.spring.boot.starter.core.sensitive.enums.AlgorithmTypeEnum;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 字段加密策略工厂
 */
@Component
public class FieldEncryptFactory {

    /**
     * 算法类型与加密策略的映射
     */
    private final Map<AlgorithmTypeEnum, IFieldEncryptStrategy> strategyMap = new EnumMap<>(AlgorithmTypeEnum.class);

    public FieldEncryptFactory(List<IFieldEncryptStrategy> strategyList) {
        for (IFieldEncryptStrategy strategy : strategyList) {
            strategyMap.put(strategy.getAlgorithmTypeEnum(), strategy);
        }
    }

    /**
     * 获取加密策略
     *
     * @param algorithmTypeEnum 算法类型
     * @return 加密策略
     */
    public IFieldEncryptStrategy getFieldEncryptStrategy(AlgorithmTypeEnum algorithmTypeEnum) {
        return strategyMap.get(algorithmTypeEnum);
    }
}
