/*
 * Builds every field-encryption key once at startup from the JSON in
 * ark.sensitive.secrekey.config, and serves the keys to the encryptor afterwards. Each entry is
 * validated, and its key bytes are derived from the seed with a double MD5. The key is indexed
 * both by key id plus algorithm value, which decrypt uses, and by secret name, which encrypt uses.
 * The main and search keys are then picked by name from the config. Any invalid entry, or a
 * missing main or search key, throws, which stops the bean from being created.
 */
package com.valratix.ark.spring.boot.starter.core.sensitive.encrypt;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.DigestAlgorithm;
import cn.hutool.crypto.digest.Digester;

import com.alibaba.fastjson.JSONObject;
import com.valratix.ark.spring.boot.starter.constant.CommonConstant;
import com.valratix.ark.spring.boot.starter.core.sensitive.enums.AlgorithmTypeEnum;
import com.valratix.ark.spring.boot.starter.core.sensitive.model.SecretKeyModel;
import com.valratix.ark.spring.boot.starter.core.sensitive.model.SensitiveConfigItem;
import com.valratix.ark.spring.boot.starter.core.sensitive.model.SensitiveConfigModel;
import com.valratix.ark.spring.boot.starter.exception.DbSensitiveException;
import com.valratix.ark.spring.boot.starter.util.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 加密秘钥管理实现
 */
@Component
public class DefaultSecretKeyManage implements SecretKeyManage {

    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(DefaultSecretKeyManage.class);

    /**
     * 秘钥缓存
     */
    private final Map<String, SecretKeyModel> KEY_CACHE_MAP = new ConcurrentHashMap<>();

    /**
     * 秘钥缓存
     */
    private final Map<String, SecretKeyModel> NAME_KEY_CACHE_MAP = new ConcurrentHashMap<>();

    /**
     * 敏感字段加密配置
     */
    @Value("${ark.sensitive.secrekey.config:}")
    private String sensitiveConfig;

    /**
     * 主加密秘钥(缓存)
     */
    private volatile SecretKeyModel mainEncryptSecretKey;

    /**
     * 检索加密秘钥（缓存）
     */
    private volatile SecretKeyModel searchKeywordsSecret;


    /**
     * 初始化秘钥
     */
    @PostConstruct
    public void initMap(){

        // A blank config aborts startup instead of leaving the component without keys.
        if(StrUtil.isBlank(sensitiveConfig)){
            LogUtil.error(log,"ark-spring-boot-starter >>  数据库敏感字段密钥配置为空 >> 请检查‘ark.sensitive.secrekey.config’配置");
            throw new DbSensitiveException("ark-spring-boot-starter >> 数据库敏感字段密钥配置为空 >> 请检查‘ark.sensitive.secrekey.config’配置");
        }
        // The JSON is parsed into the secret list plus the names of the main key and the search
        // key.
        SensitiveConfigModel sensitiveConfigModel = JSONObject.parseObject(sensitiveConfig,SensitiveConfigModel.class);

        // 遍历秘钥配置
        List<SensitiveConfigItem> configList = sensitiveConfigModel.getSecretList();
        for (SensitiveConfigItem config:configList) {
            // The algorithm is matched by name in the config, while the ciphertext header stores
            // its numeric value.
            AlgorithmTypeEnum algorithmType = AlgorithmTypeEnum.getByName(config.getAlgorithmType());
            if(algorithmType == null){
                LogUtil.error(log,"ark-spring-boot-starter >>  数据库敏感字段加密配置初始化异常 >> 未识别的algorithmType,请检查‘ark.sensitive.secrekey.config’配置是否正确 >> {}",config.getAlgorithmType());
                throw new DbSensitiveException("ark-spring-boot-starter >> 数据库敏感字段加密配置初始化异常！ >> 未识别的algorithmType");
            }
            if(StrUtil.isBlank(config.getKeyId())){
                LogUtil.error(log,"ark-spring-boot-starter >>  数据库敏感字段加密配置初始化异常 >> keyId不能为空,请检查‘ark.sensitive.secrekey.config’配置是否正确 >> {}",config.getKeyId());
                throw new DbSensitiveException("ark-spring-boot-starter >> 数据库敏感字段加密配置初始化异常！ >> keyId不能为空");
            }
            // A non-numeric key id makes parseInt throw NumberFormatException before the range
            // check runs.
            int keyId = Integer.parseInt(config.getKeyId());
            // The range is that of an unsigned 16-bit value, so the id fits the 2 bytes reserved
            // for it in each ciphertext header.
            if(keyId < 0 || keyId > 65535){
                LogUtil.error(log,"ark-spring-boot-starter >>  数据库敏感字段加密配置初始化异常 >> 无效的keyId,keyId的取值范围为（0-65535的数字）,请检查‘ark.sensitive.secrekey.config’配置是否正确 >> {}",config.getKeyId());
                throw new DbSensitiveException("ark-spring-boot-starter >> 数据库敏感字段加密配置初始化异常！ >> keyId不能为空");
            }
            if(StrUtil.isBlank(config.getSeed())){
                LogUtil.error(log,"ark-spring-boot-starter >>  数据库敏感字段加密配置初始化异常 >> seed不能为空,请检查‘ark.sensitive.secrekey.config’配置是否正确 >> {}",config.getSeed());
                throw new DbSensitiveException("ark-spring-boot-starter >> 数据库敏感字段加密配置初始化异常！ >> seed不能为空");
            }
            SecretKeyModel keyModel = new SecretKeyModel();
            keyModel.setSecretName(config.getSecretName());
            keyModel.setKeyId(keyId);
            keyModel.setAlgorithmType(algorithmType);
            // 创建一个 MD5 实例
            Digester md5 = new Digester(DigestAlgorithm.MD5);
            String digestHex = md5.digestHex(config.getSeed());
            // MD5 over the seed's hex digest followed by the seed gives a 16-byte key, so the same
            // seed always produces the same key.
            byte[] privateKey = md5.digest(digestHex + config.getSeed());
            keyModel.setPrivateKey(privateKey);

            // The key id is formatted here as an int, and getSecretKey formats the String that
            // decrypt produces with Integer.toString, so both give the same digits for the same
            // id.
            String key = StrUtil.format(CommonConstant.SECRETKEY_CACHE_MAP_KEY, keyId, algorithmType.getValue());

            // 秘钥加入缓存
            KEY_CACHE_MAP.put(key,keyModel);

            // Unnamed entries can be reached only by id plus algorithm; an entry with a repeated
            // name or id plus algorithm replaces the earlier one in that map.
            if(StrUtil.isNotBlank(keyModel.getSecretName())){
                NAME_KEY_CACHE_MAP.put(keyModel.getSecretName(),keyModel);
            }
        }

        // 设置主密钥
        mainEncryptSecretKey = NAME_KEY_CACHE_MAP.get(sensitiveConfigModel.getMainSecretName());
        // 设置检索查询字段加密主密钥
        searchKeywordsSecret = NAME_KEY_CACHE_MAP.get(sensitiveConfigModel.getSearchKeywordsSecretName());

        // The main and search keys are both required, because the encryptor reads them without
        // checking for null.
        if(mainEncryptSecretKey == null){
            LogUtil.error(log,"ark-spring-boot-starter >>  数据库敏感字段加密配置初始化异常 >> 未设置加密主密钥,请检查‘ark.sensitive.secrekey.config’配置中“mainEncryptSecretKey”是否正确 >> {}",sensitiveConfigModel.getMainSecretName());
            throw new DbSensitiveException("ark-spring-boot-starter >> 数据库敏感字段加密配置初始化异常！ >> 未设置加密主密钥");
        }

        if(searchKeywordsSecret == null){
            LogUtil.error(log,"ark-spring-boot-starter >>  数据库敏感字段加密配置初始化异常 >> 未设置检索查询字段加密主密钥,请检查‘ark.sensitive.secrekey.config’配置中“searchKeywordsSecretName”是否正确 >> {}",sensitiveConfigModel.getSearchKeywordsSecretName());
            throw new DbSensitiveException("ark-spring-boot-starter >> 数据库敏感字段加密配置初始化异常！ >> 未设置检索查询字段加密主密钥");
        }

    }

    /**
     * 获取秘钥信息
     *
     * @param keyId     秘钥ID
     * @param algorithmType 算法类型
     * @return
     */
    @Override
    public SecretKeyModel getSecretKey(String keyId, AlgorithmTypeEnum algorithmType) {
        // 未启用组件
        if(StrUtil.isBlank(sensitiveConfig)){
            return null;
        }

        // The same id with a different algorithm type is a different entry, so both parts must
        // match.
        String key = StrUtil.format(CommonConstant.SECRETKEY_CACHE_MAP_KEY, keyId, algorithmType.getValue());
        SecretKeyModel secretKey = KEY_CACHE_MAP.get(key);
        return secretKey;
    }

    /**
     * 获取秘钥
     * @param secretName
     * @return
     */
    @Override
    public SecretKeyModel getSecretKeyByName(String secretName) {
        // 未启用组件
        if(StrUtil.isBlank(sensitiveConfig)){
            return null;
        }
        return  NAME_KEY_CACHE_MAP.get(secretName);
    }

    @Override
    public SecretKeyModel getMainEncryptSecretKey() {
        // Returns whatever initMap stored; unlike the other getters, it does not check the config
        // property.
        return mainEncryptSecretKey;
    }

    @Override
    public SecretKeyModel getSearchKeywordsSecret() {
        // 未启用组件
        if(StrUtil.isBlank(sensitiveConfig)){
            return null;
        }

        return searchKeywordsSecret;
    }
}
