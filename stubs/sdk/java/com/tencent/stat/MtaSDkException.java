// Stand-in for MTA, Tencent's app analytics (com.tencent.stat), which no registry serves: the
// exception StatService.startStatService declares, so that TheApplication's catch compiles. The
// stand-in never throws it.
package com.tencent.stat;

public class MtaSDkException extends Exception {
    public MtaSDkException(String message) {
        super(message);
    }
}
