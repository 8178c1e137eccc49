/*
 * Base for transport agents that hold per-user crypto state and relay protocol results to a single
 * listener. setKeyPair replaces the default secret key with the session key and also stores the
 * uin, AES type and token; it should run before any data is encrypted for a signed-in user.
 * encryptData and decryptData wrap CommEncrypt. isSupported looks up a command's protocol and lets
 * the subclass decide by mode through onSupported, and the fireEvent methods forward results and
 * progress to the listener if one is set.
 */
package com.lannozo.superapp4doctor.network;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.utils.CommEncrypt;

public abstract class BaseAgent {
    public static final String KEY_HEAD_CMD = "|c";
    public static final String KEY_HEAD_CMD_ID = "|s";
    public static final String KEY_HEAD_AES_TYPE = "|a_t";
    public static final String KEY_HEAD_USER_UIN = "|u_u";
    public static final String KEY_HEAD_HTTP_TOKEN = "|w_t";
    public static final String KEY_HEAD_ZIP = "|z";
    public static final String KEY_HEAD_DATA = "|d";

    private CommEncrypt mEncrypt;
    private long mUin;
    private String mToken;
    /**
     * Starts at 1. encryptData encrypts only when this equals 1, while isNeedEncrypt reports true
     * for any value above 0.
     */
    private int mAesType;
    private OnAgentListener mListener;

    public interface OnAgentListener {
        public void onInvoke(long requestId, int result, Command cmd, Object... objects);

        public void onProgress(long requestId, int progress);
    }

    /**
     * 构造方法
     */
    public BaseAgent() {
        mEncrypt = new CommEncrypt();
        mEncrypt.setSecretKey("YOUR_DEFAULT_KEY");
        mUin = 0;
        mAesType = 1;
    }

    /**
     * 设置AES密钥
     */
    public void setKeyPair(long uin, String key, int aesType, String token) {
        mEncrypt.setSecretKey(key);
        mUin = uin;
        mAesType = aesType;
        mToken = token;
    }

    public long getUin() {
        return mUin;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * 加密函数
     * @param data 待加密数据
     * @return 加密后的数据
     */
    public byte[] encryptData(byte[] data) {
        // Returns the input unchanged when the AES type is not 1. An encryption failure is logged
        // and rethrown as IllegalStateException.
        byte[] value = data;
        try {
            if (mAesType == 1) {
                value = mEncrypt.encrypt(data);
            }
        } catch (Exception e) {
            FileLog.logError("encryptData Exception!!");
            throw new IllegalStateException(e);
        }
        return value;
    }

    /**
     * 解密函数
     * @param data 待解密数据
     * @return 解密后的数据
     */
    public byte[] decryptData(byte[] data) {
        byte[] value = data;
        try {
            // Decryption is attempted whatever the AES type. On failure the error is only logged
            // and the original bytes are returned.
            value = mEncrypt.decrypt(data);
        } catch (Exception e) {
            FileLog.logError("decodePacketData Exception!!");
        }
        return value;
    }

    /**
     * Base64编码函数
     * @param input 待编码数据
     * @return 编码后的字符串
     */
    public String getBase64(byte[] input) {
        return CommEncrypt.getBase64(input);
    }


    /**
     * 是否需要AES加密
     * @return 是/否
     */
    public boolean isNeedEncrypt() {
        return mAesType > 0;
    }

    /**
     * 设置代理事件侦听器
     * @param l 事件侦听器
     */
    public void setAgentListener(OnAgentListener l) {
        mListener = l;
    }

    /**
     * 查询协议方法是否需要代理支持
     * @param cmd CMD命令类型
     * @return 是/否
     */
    public boolean isSupported(Command cmd) {
        boolean bValue = false;
        if (cmd != null) {
            // Returns false for a null command or one with no registered protocol, without calling
            // onSupported.
            Protocols protocols = ProtocolSet.instance().getProtocol(cmd);
            if (protocols != null) {
                Properties properties = protocols.getProperties();
                bValue = onSupported(properties.getMode());
            }
        }
        return bValue;
    }

    /**
     * 协议是否需要代理支持的具体实现
     * @param mode 接口模式
     * @return 是/否
     */
    public abstract boolean onSupported(Protocols.Mode mode);

    /**
     * 回调具体的协议类处理完成的接口
     * @param requestID 请求SEQ
     * @param check 验证错误码
     * @param cmd 命令管理类
     * @param params 参数集合
     */
    public void fireEventOnInvoke(long requestID, int check, Command cmd, Object... params) {
        if (mListener != null) {
            mListener.onInvoke(requestID, check, cmd, params);
        }
    }

    /**
     * 回调具体的协议类进度的接口
     * @param requestID 请求SEQ
     * @param progress 进度
     */
    public void fireEventOnProgress(long requestID, int progress) {
        if (mListener != null) {
            // Progress above 100 is clamped, so 130 is reported as 100; values below 0 pass
            // through as given.
            mListener.onProgress(requestID, progress > 100 ? 100 : progress);
        }
    }
}
