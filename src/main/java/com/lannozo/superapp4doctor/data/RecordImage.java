/*
 * Groups a record image's local path, URL and date in public fields.
 */
package com.lannozo.superapp4doctor.data;

import java.util.Date;

/**
 * 病历里面的图片记录
 */
public class RecordImage {
  public String path;
  public String url;
  public Date date;
}
