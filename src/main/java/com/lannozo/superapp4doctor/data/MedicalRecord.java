/*
 * Holds one medical record (name, date, diagnosis type and text, abstract text, photo paths,
 * publisher and creator uins) and converts it to and from a JSON object. The JSONObject
 * constructor reads the record's keys and getJSONObject writes them back under the same names. The
 * inner Abstract class keeps archive status fields and a modify history stored as JSON text, which
 * addModifyHistory appends to and getLastModifyHistory scans for the newest entry.
 */
package com.lannozo.superapp4doctor.data;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lannozo.superapp4doctor.network.Protocols;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicalRecord {
    public static final int DIAGNOSES_TYPE_FIRST_VISIT = 1;
    public static final int DIAGNOSES_TYPE_FURTHER_CONSULTATION = 2;
    public static final int DIAGNOSES_TYPE_PREOPERATIVE = 3;
    public static final int DIAGNOSES_TYPE_OPERATION = 4;
    public static final int DIAGNOSES_TYPE_POSTOPERATIVE = 5;

    private String mName;
    private String mTime;
    /**
     * Only set through setHead; neither the JSON constructor nor getJSONObject reads or writes it.
     */
    private Uri mHead;

    private String mDiagnosesType;
    private String mText;

    /**
     * Created with every record and never replaced here; callers change it through getAbstract.
     */
    private Abstract mAbstarct = new Abstract();
    private ArrayList<String> mListPhotos = new ArrayList<String>();

    private long mPublisherUin;
    private long mCreatorUin;

    private String mAbstractText;

    public MedicalRecord() {

    }

    /**
     * A null argument leaves every field unset. Fields are filled in order, so if "photolist" is
     * missing or not an array, getJSONArray throws, the error is logged, and the fields already
     * set stay while no photos are added.
     */
    public MedicalRecord(JSONObject rec) {
        if (null != rec) {
            try {
                // "name" is read only when a "doctor" key exists, and the doctor step below
                // overrides it unless doctor is empty, so {"doctor":"","name":"A"} keeps "A".
                if (rec.has("doctor")) {
                    setName(rec.optString("name"));
                }
                // optString gives an empty string, not null, for a missing key.
                setDiagnosesType(rec.optString("type"));
                setDiagnosesText(rec.optString("text"));
                setAbstractText(rec.optString("abstract"));
                setTime(rec.optString("date"));
                if (rec.has("publisher")) {
                    setPublisherUin(Protocols.optLong(rec.get("publisher")));
                }
                if (rec.has("creator")) {
                    setCreatorUin(Protocols.optLong(rec.get("creator")));
                }
                if (rec.has("doctor")) {
                    String name = rec.optString("doctor");
                    if (!TextUtils.isEmpty(name)) {
                        setName(name);
                    }
                }
                JSONArray array = rec.getJSONArray("photolist");
                for (int i = 0; i < array.length(); ++i) {
                    addDiagnosesPhoto(array.getString(i));
                }
            } catch (JSONException e) {
                Log.e("MR", "Cannot parse json object: " + e.getMessage());
            }
        }
    }

    public Abstract getAbstract() {
        return mAbstarct;
    }

    /**
     * Writes getName under both "name" and "doctor", so the JSON constructor reads the same name
     * back from either key; publisher and creator are written as longs, 0 when never set.
     */
    public JSONObject getJSONObject() {
        JSONObject rec = new JSONObject();
        try {
            rec.put("name", getName());
            rec.put("type", getDiagnosesType());
            rec.put("text", getDiagnosesText());
            rec.put("abstract", getAbstractText());
            rec.put("date", getTime());
            rec.put("publisher", getPublisherUin());
            rec.put("creator", getCreatorUin());
            rec.put("doctor", getName());

            JSONArray array = new JSONArray();
            for (String photo : getDiagnosesPhotos()) {
                array.put(photo);
            }
            rec.put("photolist", array);
        } catch (JSONException e) {
        }
        return rec;
    }

    public void setName(String strName) {
        mName = strName;
    }

    public String getName() {
        return mName;
    }

    public void setAbstractText(String text) {
        mAbstractText = text;
    }

    public String getAbstractText() {
        return mAbstractText;
    }

    public void setTime(String strTime) {
        mTime = strTime;
    }

    public String getTime() {
        return mTime;
    }

    public void setHead(Uri strHead) {
        mHead = strHead;
    }

    public Uri getHead() {
        return mHead;
    }

    public String getDiagnosesType() {
        return mDiagnosesType;
    }

    public void setDiagnosesType(String type) {
        mDiagnosesType = type;
    }

    public long getID() {
        return 0;
    }

    public void setDiagnosesText(String text) {
        mText = text;
    }

    public String getDiagnosesText() {
        return mText;
    }

    public void addDiagnosesPhoto(String photo) {
        mListPhotos.add(photo);
    }

    /**
     * Copies the entries into the existing internal list rather than keeping the caller's list;
     * null just empties it.
     */
    public void setDiagnosesPhotoList(ArrayList<String> photos) {
        if (photos == null) {
            mListPhotos.clear();
        } else {
            mListPhotos.clear();
            mListPhotos.addAll(photos);
        }
    }

    /**
     * Returns the internal list itself, so changes the caller makes to it alter this record.
     */
    public ArrayList<String> getDiagnosesPhotos() {
        return mListPhotos;
    }

    public void setPublisherUin(long uin) {
        mPublisherUin = uin;
    }

    public long getPublisherUin() {
        return mPublisherUin;
    }

    public void setCreatorUin(long uin) {
        mCreatorUin = uin;
    }

    public long getCreatorUin() {
        return mCreatorUin;
    }

    /**
     * Inner, non-static class, so each Abstract belongs to a MedicalRecord instance; the STATUS
     * constants name values for mStatus, though setStatus accepts any int.
     */
    public class Abstract {
        public static final int STATUS_CREATE = 0;
        public static final int STATUS_DELETE = 1;
        public static final int STATUS_UPDATE = 2;

        private long mArchiveID;
        private long mObjectID;
        private int mStatus;
        private long mStatutTime;

        private long mObjectTime;
        /**
         * JSON text with a "history" array of entries holding type, time and operator, as written
         * by addModifyHistory; null until set or first appended to.
         */
        private String mStatusObject;

        public void setArchivesID(long archivesID) {
            mArchiveID = archivesID;
        }

        public long getArchivesID() {
            return mArchiveID;
        }

        public void setObjectID(long objectID) {
            mObjectID = objectID;
        }

        public long getObjectID() {
            return mObjectID;
        }

        public void setStatus(int status) {
            mStatus = status;
        }

        public int getStatus() {
            return mStatus;
        }

        public void setStatusTime(long time) {
            mStatutTime = time;
        }

        public long getStatusTime() {
            return mStatutTime;
        }

        public void setObjectTime(long time) {
            mObjectTime = time;
        }

        public long getObjectTime() {
            return mObjectTime;
        }

        public void setStatusObject(String object) {
            mStatusObject = object;
        }

        /**
         * Parses the stored text again on each call and returns a new object; if the text can't be
         * parsed, the result is null.
         */
        public JSONObject getStatusObject() {
            JSONObject rec = null;
            try {
                rec = new JSONObject(mStatusObject);
            } catch (Exception e) {

            }
            return rec;
        }

        /**
         * Keeps the history entry with the largest time. The comparison is strict, so on equal
         * times the earlier entry wins, and because the start value is 0, entries with time 0 or
         * less never qualify. For times 100, 300, 200 the result takes the operator and type of
         * the 300 entry. With no text or no history the result is all zeros, and a parse error
         * partway keeps what was found so far.
         */
        public ModifyHistory getLastModifyHistory() {
            ModifyHistory mov = new ModifyHistory();

            if (mStatusObject != null) {
                try {
                    JSONObject jsonObject = new JSONObject(mStatusObject);

                    if (jsonObject.has("history")) {
                        JSONArray jsArray = jsonObject.getJSONArray("history");
                        for (int i = 0; i < jsArray.length(); i++) {
                            JSONObject jsonObj = jsArray.getJSONObject(i);
                            if (jsonObj != null) {
                                long lTimeStamp = Protocols.optLong(jsonObj
                                        .get("time"));
                                if (mov.getTimeStamp() < lTimeStamp) {
                                    mov.setUin(Protocols.optLong(jsonObj
                                            .get("operator")));
                                    mov.setTimeStamp(lTimeStamp);
                                    mov.setType(jsonObj.getInt("type"));
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
            return mov;
        }

        /**
         * Seeds an empty history when nothing is stored, relying on org.json accepting the
         * unquoted key. The whole text is parsed and serialized again on each call, and if the
         * stored text has no "history" array, the exception is swallowed and nothing is added.
         */
        public void addModifyHistory(long lOperatorUin, int nType,
                                     long lTimeStamp) {
            if (mStatusObject == null) {
                mStatusObject = "{history:[]}";
            }
            try {
                JSONObject jsonObject = new JSONObject(mStatusObject);
                JSONArray jsArray = jsonObject.getJSONArray("history");
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("type", nType);
                jsonObj.put("time", lTimeStamp);
                jsonObj.put("operator", lOperatorUin);
                jsArray.put(jsonObj);
                jsonObject.put("history", jsArray);

                mStatusObject = jsonObject.toString();
            } catch (JSONException e) {
            }
        }

        /**
         * Result holder for getLastModifyHistory; every field starts at 0 and stays there when no
         * entry qualifies.
         */
        public class ModifyHistory {
            private long mUin;
            private long mTimeStamp;
            private int mType;

            public void setUin(long uin) {
                mUin = uin;
            }

            public long getUin() {
                return mUin;
            }

            public void setTimeStamp(long timeStamp) {
                mTimeStamp = timeStamp;
            }

            public long getTimeStamp() {
                return mTimeStamp;
            }

            public void setType(int type) {
                mType = type;
            }

            public int getType() {
                return mType;
            }

        }
    }
}
