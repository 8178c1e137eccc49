/*
 * Declares the file-download command for HTTP mode with no fixed URL; it builds no request body
 * and parses no response, and onAdaptMethod only forwards a result to onDownloadFile.
 */
package com.lannozo.superapp4doctor.network;

/**
 * Description: 获取文件
 */
class DownloadFile extends Protocols {

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_DOWNLOAD_FILE);
        properties.setMode(Mode.HTTP_MODE);
        properties.setUrl(null);
    }

    @Override
    public Object onRequest(Object... objects) {
        return null;
    }

    @Override
    public ResultData onResponse(Object... objects) {
        return null;
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long lID, int nRet,
                              Object... objects) {
        if (handler != null) {
            // The first payload element is passed on as a String; with no payload the handler gets
            // an empty string.
            if (objects != null) {
                handler.onDownloadFile(lID, nRet, (String) objects[0]);
            } else {
                handler.onDownloadFile(lID, nRet, "");
            }
        }
    }
}
