/*
 * Plain holder pairing a type with local, sequence and request IDs.
 */
package com.lannozo.superapp4doctor.Messages;

public class EntryFile {
    public int mType;
    public long lLocalID;
    public long lSeqID;
    public long lRequestID;
}
