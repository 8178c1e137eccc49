package com.lannozo.superapp4doctor.data;

/**
 * A registration file: its md5 and the file name it is saved under.
 */
public class FileItem {
    private String          mMd5;
    private String          mFile;

    public void setMd5(String md5) {
        mMd5 = md5;
    }

    public String getMd5() {
        return mMd5;
    }

    public void setFile(String file) {
        mFile = file;
    }

    public String getFile() {
        return mFile;
    }
}
