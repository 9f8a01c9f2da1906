/*
 * Prints, for one UTF-8 text, the Base64 ciphertext and its length under AES, RSA and SM4, and
 * decrypts the SM4 result to show that it round-trips. It then splits an int into a high and a low
 * byte and merges them back, printing each step in binary. The helper methods are self-contained
 * bit-formatting and byte-merging routines that main calls after the encryption part.
 */
package com.valratix.ark.spring.boot.starter.core.sensitive;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.hutool.crypto.digest.DigestAlgorithm;
import cn.hutool.crypto.digest.Digester;
import cn.hutool.crypto.symmetric.SymmetricAlgorithm;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

import com.valratix.ark.spring.boot.starter.util.Sm4Util;

public class Sm4EncryptionExample {

    public static void main(String[] args) throws Exception {

        String content = "示例省示例市示例区示例路示例大厦B座1楼101上课时地方流口水的防守对方考试的分数考的分数";
        // The UTF-8 bytes are what every cipher below encrypts, but the lengths printed for the
        // plaintext count UTF-16 chars, not bytes.
        byte[] contentByte = content.getBytes(CharsetUtil.CHARSET_UTF_8);

        // aes
        byte[] key = SecureUtil.generateKey(SymmetricAlgorithm.AES.getValue()).getEncoded();
        // The AES key is generated at random on each run, so the printed ciphertext changes from
        // run to run while its length stays the same for the same input.
        SymmetricCrypto aes = new SymmetricCrypto(SymmetricAlgorithm.AES, key);
        byte[] encrypt = aes.encrypt(contentByte);
        System.out.println("明文：" + content);
        System.out.println("长度：" + content.length());
        System.out.println("AES-Base64密文：" + Base64.encode(encrypt));
        System.out.println("长度：" + Base64.encode(encrypt).length());

        // rsa
        RSA rsa = new RSA();
        // A new RSA object carries its own generated key pair, and the text is encrypted with the
        // public half; the result comes back already Base64-encoded.
        String encryptedData = rsa.encryptBase64(contentByte, KeyType.PublicKey);
        System.out.println("RSA-Base64密文：" + encryptedData);
        System.out.println("长度：" + encryptedData.length());

        // sm4
        // 创建一个 MD5 实例
        String seed = "123456";
        Digester md5 = new Digester(DigestAlgorithm.MD5);
        String digestHex = md5.digestHex(seed);
        // The key is MD5 over the hex MD5 of the seed followed by the seed itself, which gives 16
        // bytes; DefaultSecretKeyManage derives its keys from the configured seed in the same way.
        byte[] mkey = md5.digest(digestHex + seed);
        byte[] sm4Encrypt = Sm4Util.encrypt(contentByte, mkey);
        System.out.println("SM4-Base64密文：" + Base64.encode(sm4Encrypt));
        System.out.println("长度：" + Base64.encode(sm4Encrypt).length());
        // Decrypting with the same derived key must give back the original bytes.
        byte[] sm4Decrypt = Sm4Util.decrypt(sm4Encrypt, mkey);
        System.out.println("解密：" + new String(sm4Decrypt));


        int intValue = 1234;
        // 移位模拟底层，获取字节数组
        int low16Bits = intValue & 0xFFFF;
        // 2进制：00000100 11010010
        byte lowByte = (byte) (low16Bits & 0xFF );
        // For 1234 (0x04D2) the high byte is 4, and the low byte 0xD2 prints as -46 because Java
        // bytes are signed.
        byte highByte = (byte) ((low16Bits >> 8) & 0xFF);

        System.out.println("intValue: " + intValue);
        System.out.println("Low byte: " + lowByte);
        System.out.println("High byte: " + highByte);


        System.out.println("txt (二进制) :     " + intToBinaryString32Bit(intValue));
        System.out.println("High byte(二进制):                 " + byteToBinaryString(highByte));
        System.out.println("Low byte(二进制) :                         " + byteToBinaryString(lowByte));

        // 合并字节数组
        int newIntValue = mergeBytes(highByte, lowByte);
        // Merging 4 and -46 gives back 1234, since mergeBytes masks the low byte to 210 before
        // combining.
        System.out.println("newIntValue: " + newIntValue);
        System.out.println("newIntValue (二进制) : " + intToBinaryString32Bit(newIntValue));
        System.out.println("High byte(二进制):                     " + byteToBinaryString(highByte));
        System.out.println("Low byte(二进制) :                             " + byteToBinaryString(lowByte));
    }

    /**
     * Pads with leading zeros to 32 characters; a negative int already gives 32 digits, so nothing
     * is added.
     */
    public static String intToBinaryString32Bit(int number) {
        String binaryString = Integer.toBinaryString(number);
        return String.format("%32s", binaryString).replace(' ', '0');
    }

    /**
     * Shifts the sign-extended byte right by 7 down to 0 and keeps the lowest bit each time, so
     * -46 prints as 11010010.
     */
    public static String byteToBinaryString(byte number) {
        StringBuilder binaryString = new StringBuilder(8); // 一个字节是8位
        for (int i = 7; i >= 0; i--) {
            binaryString.append((number >> i) & 1); // 逐位提取
        }
        return binaryString.toString();
    }

    // 将两个字节合并为整型值
    public static int mergeBytes(byte high, byte low) {
        // 将byte转换为int，确保高位的符号位不影响结果
        int highInt = high & 0xFF;
        // Without the mask, -46 would widen to 0xFFFFFFD2, and the OR would flood the high bits
        // and yield -46 instead of 1234.
        int lowInt = low & 0xFF;

        // 合并高位和低位
        return (highInt << 8) | lowInt;
    }
}
