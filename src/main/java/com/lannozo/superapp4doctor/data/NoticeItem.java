package com.lannozo.superapp4doctor.data;

/**
 * 预约提醒项
 * mDigest 为提醒摘要，mEntry 为对应的消息记录
 */
public class NoticeItem {
  /**
   * Both fields are public and stay null until assigned; nothing checks that the digest and the
   * entry belong together.
   */
  public NoticeDigest mDigest;
  public ChatEntry mEntry;

}
