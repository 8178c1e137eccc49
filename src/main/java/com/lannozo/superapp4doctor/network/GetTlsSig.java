/*
 * Requests a TLS signature string. onRequest sends the user uin plus five string parameters,
 * onResponse extracts the result code "r" and the signature "s", and onAdaptMethod passes the
 * signature to onGetTlsSig. Callers must supply a Long followed by five Strings, in the order
 * expiry, sdkappid, account type, third-party app id, identifier.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import org.json.JSONException;
import org.json.JSONObject;

class GetTlsSig extends Protocols {

 @Override
 public void onInitProperties(Properties property) {
  property.setCommand(Command.CMD_GET_TLS_SIG);
  property.setMode(Protocols.Mode.HTTP_MODE);
  property.setUrl("http://backend.example/user00/jh.php");
 }

 @Override
 public Object onRequest(@Nullable Object... arguments) {
  return requestGetTlsSig((long )arguments[0],(String)arguments[1],(String)arguments[2],(String)arguments[3],(String)arguments[4],(String)arguments[5]);
 }

 @Override
 public ResultData onResponse(Object... arguments) {
  return responseGetTlsSig((String)arguments[0]);
 }

 @Override
 public void onAdaptMethod(NetManagerResponseHandler handler, long taskId, int ret, @Nullable Object... objects) {
  if (null != handler) {
   if(null != objects) {
    handler.onGetTlsSig(taskId,ret,(String)objects[0]);
   } else {
    // A null objects array gives the handler an empty string rather than null.
    handler.onGetTlsSig(taskId,ret,"");
   }
  }
}

 private String requestGetTlsSig(long selfUin,String expire, String sdkappid, String acctype,String appid3rd, String identifier) {
  String body = null;
  JSONObject jsonObject = new JSONObject();
  try {
   jsonObject.put("u_u",selfUin);
   jsonObject.put("e",expire);
   jsonObject.put("s",sdkappid);
   jsonObject.put("ac",acctype);
   jsonObject.put("ap",appid3rd);
   jsonObject.put("i",identifier);
   body = jsonObject.toString();
  } catch (JSONException e) {
   FileLog.logError("Exception!!" + e.getLocalizedMessage());
  }
  return body;
 }

 private ResultData responseGetTlsSig(String body) {
  int result = -1;
  String strSig = "";

  // The loop body runs exactly once. break only leaves it early after a parse error, and both
  // paths reach the same return.
  do {
   try {
    JSONObject jsonObject = new JSONObject(body);
    // "r" is read before "s". A reply without "s" therefore ends with -1 even when "r" held a
    // success code, because the catch resets it, and strSig stays empty.
    result = jsonObject.getInt("r");
    strSig = jsonObject.getString("s");
   } catch (JSONException e) {

    result = -1;
    FileLog.logError("Exception!!" + e.getLocalizedMessage());
    break;
   }

  } while (false);

  return formatResultData(result, objects(strSig));
 }

}
