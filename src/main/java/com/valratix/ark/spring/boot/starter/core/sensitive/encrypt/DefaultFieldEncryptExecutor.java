/*
 * Turns field values into self-describing ciphertext strings and back. Encryption builds a 4-byte
 * header (key id, then algorithm type), appends the bytes from the chosen algorithm strategy,
 * Base64-encodes the result and adds CIPHERTEXT_PREFIX. Search encryption encrypts every leading
 * substring from ENCRYPT_QUERY_MIN_LENGTH up to the full length and joins the results with
 * CIPHERTEXT_SEPARATOR. Decryption reads the header back to find the key and strategy. Keys come
 * from DefaultSecretKeyManage, and strategies from FieldEncryptFactory by algorithm type.
 */
package com.valratix.ark.spring.boot.starter.core.sensitive.encrypt;

import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.StrUtil;

import com.valratix.ark.spring.boot.starter.constant.CommonConstant;
import com.valratix.ark.spring.boot.starter.core.sensitive.enums.AlgorithmTypeEnum;
import com.valratix.ark.spring.boot.starter.core.sensitive.model.SecretKeyModel;
import com.valratix.ark.spring.boot.starter.exception.DbSensitiveException;
import com.valratix.ark.spring.boot.starter.util.FsBase64Util;
import com.valratix.ark.spring.boot.starter.util.FsByteUtil;
import com.valratix.ark.spring.boot.starter.util.LogUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultFieldEncryptExecutor implements FieldEncryptExecutor {

    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(DefaultFieldEncryptExecutor.class);

    /**
     * Maps an AlgorithmTypeEnum to the strategy that does the raw byte encryption and decryption.
     */
    @Autowired
    private FieldEncryptFactory fieldEncryptFactory;

    /**
     * Supplies keys by name, by id plus algorithm, and the main and search keys built at startup.
     */
    @Autowired
    private DefaultSecretKeyManage defaultSecretKeyManage;

    /**
     * 默认执行加密动作（默认使用主加密私钥）
     *
     * @param plaintext 明文
     * @return 密文
     */
    @Override
    public String encrypt(String plaintext) {
        // 获取秘钥
        SecretKeyModel secretKeyModel = defaultSecretKeyManage.getMainEncryptSecretKey();

        // The main key is resolved once at startup by DefaultSecretKeyManage, so no lookup happens
        // per call.
        return encrypt(plaintext, secretKeyModel);
    }

    /**
     * 加密
     *
     * @param plaintext 明文
     * @param secretKeyModel 秘钥信息
     * @return 密文
     */
    private String encrypt(String plaintext,SecretKeyModel secretKeyModel){
        // 空参数不加密
        if (StrUtil.isBlank(plaintext)) {
            return plaintext;
        }
        // 检测是否已存在密文
        if (!isPlaintext(plaintext)) {
            // A value that already carries the prefix is returned as is, so encrypting twice does
            // not wrap the value a second time.
            return plaintext;
        }

        // 算法类型
        AlgorithmTypeEnum algorithmTypeEnum =  secretKeyModel.getAlgorithmType();
        // Only the first two bytes of each split are used; the manager rejects key ids outside 0
        // to 65535, so a key id fits in those two bytes.
        byte[] keyIdByte = FsByteUtil.splitBytes(secretKeyModel.getKeyId());
        byte[] algorithmTypeByte = FsByteUtil.splitBytes(algorithmTypeEnum.getValue());
        // 秘钥id + 算法类型
        byte[] headBytes = new byte[]{keyIdByte[0], keyIdByte[1], algorithmTypeByte[0], algorithmTypeByte[1]};

        // 执行加密
        String ciphertext = doEncrypt(headBytes,plaintext,secretKeyModel);

        // The result is the prefix followed by Base64 of [keyId 2 bytes][algorithm 2
        // bytes][strategy ciphertext], which is the layout that decrypt parses.
        return CommonConstant.CIPHERTEXT_PREFIX + ciphertext;
    }

    /**
     * 加密
     *
     * @param headBytes 标头
     * @param plaintext 明文
     * @param secretKeyModel 秘钥信息
     * @return
     */
    private String doEncrypt(byte[] headBytes,String plaintext,SecretKeyModel secretKeyModel){
        // 获取加密组件
        IFieldEncryptStrategy encryptStrategy = fieldEncryptFactory.getFieldEncryptStrategy(secretKeyModel.getAlgorithmType());

        // 加密完成的byte[]
        byte[] cipherBytes = encryptStrategy.encrypt(StrUtil.bytes(plaintext, CharsetUtil.CHARSET_UTF_8), secretKeyModel);

        // 按照秘钥id、算法类型、密文顺序拼接得到的byte[]
        byte[] resultCipherBytes = FsByteUtil.mergeByteArrays(headBytes, cipherBytes);

        // 得到最终的加密结果
        return FsBase64Util.encode(resultCipherBytes);
    }

    /**
     * 根据secretName获取密钥加密
     * @param plaintext
     * @param secretName
     * @return
     */
    @Override
    public String encrypt(String plaintext, String secretName) {
        // 获取秘钥
        SecretKeyModel secretKeyModel = defaultSecretKeyManage.getSecretKeyByName(secretName);
        // A null key means the name is unknown or the config property is blank; either case stops
        // encryption with an exception instead of storing plaintext.
        if(secretKeyModel == null){
            LogUtil.error(log,"ark-spring-boot-starter >> 数据库敏感字段加密 >> 未找到secretName为'{}'的密钥信息",secretName);
            throw new DbSensitiveException("ark-spring-boot-starter >> 数据库敏感字段加密 >> 未找到secretName为"+secretName+"的密钥信息");
        }

        return encrypt(plaintext,secretKeyModel);
    }

    /**
     * 加密（用于检索查条件）
     *
     * @param plaintext 明文
     * @return
     */
    @Override
    public String encryptSearchKeywords(String plaintext) {
        // 获取秘钥
        SecretKeyModel secretKeyModel = defaultSecretKeyManage.getSearchKeywordsSecret();

        // Search values use their own configured key, separate from the main encryption key.
        return encryptSearchKeywords(plaintext,secretKeyModel);
    }

    /**
     * 加密（用于检索查条件）
     *
     * @param plaintext 明文
     * @param secretKeyModel 秘钥信息
     * @return
     */
    private String encryptSearchKeywords(String plaintext, SecretKeyModel secretKeyModel){
        // 空参数不加密
        if (StrUtil.isBlank(plaintext)) {
            return plaintext;
        }
        // 检测是否已存在密文
        if (!isPlaintext(plaintext)) {
            return plaintext;
        }

        // 算法类型
        AlgorithmTypeEnum algorithmTypeEnum =  secretKeyModel.getAlgorithmType();
        byte[] keyIdByte = FsByteUtil.splitBytes(secretKeyModel.getKeyId());
        byte[] algorithmTypeByte = FsByteUtil.splitBytes(algorithmTypeEnum.getValue());
        // 秘钥id + 算法类型
        byte[] headBytes = new byte[]{keyIdByte[0], keyIdByte[1], algorithmTypeByte[0], algorithmTypeByte[1]};

        // 明文长度
        int length = plaintext.length();
        // 最少3字检索
        if(length <= CommonConstant.ENCRYPT_QUERY_MIN_LENGTH){
            // 执行加密
            String ciphertext = doEncrypt(headBytes,plaintext,secretKeyModel);
            // 添加密文标识并返回
            return CommonConstant.CIPHERTEXT_PREFIX + ciphertext;
        }

        // 加密明文的截取部分
        StringBuilder result = new StringBuilder(1000);
        // Only one prefix is written, at the start; the segments after it are bare Base64 strings.
        result.append(CommonConstant.CIPHERTEXT_PREFIX);
        // With a minimum length of 3, "abcde" yields the encrypted forms of "abc", "abcd" and
        // "abcde" in that order, so the full value's ciphertext is always the last segment.
        for (int i = CommonConstant.ENCRYPT_QUERY_MIN_LENGTH; i <= length; i++) {
            // 对截取的明文进行加密计算
            String partCiphertext = doEncrypt(headBytes,StrUtil.subWithLength(plaintext,0,i),secretKeyModel);
            result.append(partCiphertext);
            // 拼接下一个的加密密文
            if (i != length){
                // Leaving out the separator after the last segment keeps the string free of a
                // trailing empty piece.
                result.append(CommonConstant.CIPHERTEXT_SEPARATOR);
            }
        }

        return result.toString();
    }

    /**
     * 根据secretName获取密钥加密（用于检索查条件）
     * @param plaintext
     * @param secretName
     * @return
     */
    @Override
    public String encryptSearchKeywords(String plaintext, String secretName) {
        // 获取秘钥
        SecretKeyModel secretKeyModel = defaultSecretKeyManage.getSecretKeyByName(secretName);
        if(secretKeyModel == null){
            LogUtil.error(log,"ark-spring-boot-starter >> 数据库敏感字段加密 >> 未找到secretName为'{}'的密钥信息",secretName);
            throw new DbSensitiveException("ark-spring-boot-starter >> 数据库敏感字段加密 >> 未找到secretName为"+secretName+"的密钥信息");
        }

        return encryptSearchKeywords(plaintext, secretKeyModel);
    }

    /**
     * 执行解密动作
     *
     * @param ciphertext 密文
     * @return 明文 :返回null，表示解密失败
     */
    @Override
    public String decrypt(String ciphertext) {
        // 检测
        if (isPlaintext(ciphertext)) {
            return ciphertext;
        }

        // 根据 $ 符号截取
        String[] base64DataArray = StrUtil.split(ciphertext, CommonConstant.CIPHERTEXT_SEPARATOR);
        // Anything that does not split into at least two pieces on the separator is treated as
        // malformed, and null is returned.
        if (base64DataArray == null || base64DataArray.length < 2) {
            // 不符合密文截取规则
            return null;
        }
        // Taking the last non-blank piece picks the full-length ciphertext, both for single values
        // and for search-keyword strings.
        String base64Data = getLastNotBlankStr(base64DataArray);

        // 将密文BASE64解码成 byte[]
        byte[] cipherBytes = FsBase64Util.decodeBytes(base64Data);
        // At most 4 bytes would mean there is no encrypted body after the header, so null is
        // returned.
        if(cipherBytes == null || cipherBytes.length <= 4){
            return null;
        }

        // 解析秘钥id
        int keyId = FsByteUtil.mergeBytes(cipherBytes[1], cipherBytes[0]);
        // Bytes 0 and 1 hold the key id and bytes 2 and 3 the algorithm type, in the order encrypt
        // wrote them.
        int algorithmType = FsByteUtil.mergeBytes(cipherBytes[3], cipherBytes[2]);
        // 算法类型
        AlgorithmTypeEnum algorithmTypeEnum = AlgorithmTypeEnum.getByValue(algorithmType);
        // 获取秘钥信息
        SecretKeyModel secretKeyModel = defaultSecretKeyManage.getSecretKey(Integer.toString(keyId), algorithmTypeEnum);

        // 获取解密组件
        IFieldEncryptStrategy encryptStrategy = fieldEncryptFactory.getFieldEncryptStrategy(algorithmTypeEnum);

        // The strategy gets only the bytes after the 4-byte header.
        byte[] body = new byte[cipherBytes.length - 4];
        System.arraycopy(cipherBytes, 4, body, 0, body.length);

        // 解密后的明文内容
        byte[] plainData = encryptStrategy.decrypt(body, secretKeyModel);

        // 转换成 string
        return StrUtil.str(plainData, CharsetUtil.CHARSET_UTF_8);
    }

    /**
     * 取最后一个不为空的数据
     * @param list
     * @return null：表示没有数据
     */
    private String getLastNotBlankStr(String[] list){
        // Scans from the end so that trailing blank pieces from the split are skipped.
        for (int i = list.length-1; i >= 0 ; i--) {
            String str = list[i];
            if(StrUtil.isNotBlank(str)){
                return str;
            }
        }
        return null;
    }

    /**
     * 是否是明文
     *
     * @return
     */
    private boolean isPlaintext(String plaintext) {
        // Only the prefix is checked, so any text that starts with CIPHERTEXT_PREFIX is treated as
        // ciphertext without being validated.
        return !StrUtil.startWith(plaintext, CommonConstant.CIPHERTEXT_PREFIX);
    }
}
