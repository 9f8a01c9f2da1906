package com.valratix.ark.spring.boot.starter.core.sensitive.encrypt;

/**
 * 字段加密执行器
 */
public interface FieldEncryptExecutor {

    /**
     * 执行加密动作（默认使用主加密私钥）
     *
     * @param plaintext 明文
     * @return 密文
     */
    String encrypt(String plaintext);

    /**
     * 根据secretName获取秘钥信息加密
     * @param plaintext
     * @param secretName
     * @return
     */
    String encrypt(String plaintext,String secretName);

    /**
     * 加密（用于检索查询）
     * @param plaintext 明文
     * @return
     */
    String encryptSearchKeywords(String plaintext);

    /**
     * 根据secretName获取秘钥信息加密（用于检索查询）
     * @param plaintext
     * @param secretName
     * @return
     */
    String encryptSearchKeywords(String plaintext,String secretName);

    /**
     * 执行解密动作
     *
     * @param ciphertext 密文
     * @return 明文 :返回null，表示解密失败
     */
    String decrypt(String ciphertext);
}
