/*
 * Holds a local ID, sequence ID and backend request ID for one message.
 */
package com.lannozo.superapp4doctor.Messages;

public class LocalIDSeqID   {
    public long mLocalID;
    public long mSeqID;
    public long mRequestID; //发送至后台id，通过RequestID可以找到对应的消息
}
