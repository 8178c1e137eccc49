/*
 * Lets a user type a diagnosis text or pick one from earlier entries, then returns the text to the
 * caller as an activity result. On creation the history file is read from storage into
 * mListAbstract, and each entry becomes a tappable chip that copies its text into the edit box.
 * Publishing a non-empty text adds it to the history if it is new and writes the history back,
 * trimmed to the ten most recent entries. The activity then finishes with RESULT_OK and the text
 * under PARAM_DIAGNOSES_ABSTRACT. The history is a serialized ArrayList of Strings, and loading
 * accepts only those two classes from the stream.
 */
package com.lannozo.superapp4doctor.ui.MedicalRecord;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

public class EditDiagnosesActivity extends BaseActivity {
    private EditText  mEtDiagnose;
    private ImageButton mIbClose;
    private static final String HISTORY_FILE = "diagHistory.tmp";
    /**
     * Newest entries are at the end, since the save trims from the front.
     */
    private ArrayList<String> mListAbstract = new ArrayList<String>();

    /**
     * Intent extra key used both for the starting text passed in and for the text returned.
     */
    public static final String PARAM_DIAGNOSES_ABSTRACT = "abstract";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_diagnoses);
        initTitle();
        initContent();

    }

    private void initTitle() {

        final TextView goBack = (TextView) findViewById(R.id.go_back);
		goBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Going back reports RESULT_CANCELED, so the caller receives no text.
                setResult(RESULT_CANCELED, null);
				onBackPressed();
			}
		});
        final TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(getResources().getText(R.string.title_patient_contition));
        final TextView publish =(TextView) findViewById(R.id.tv_publish);
        publish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String strText = mEtDiagnose.getText().toString();
                // Empty input shows a toast and keeps the activity open, and nothing is saved.
                if (strText != null && !strText.equals("")) {
                    // A text already present is not added again, so its place in the history, and
                    // with it its age for trimming, stays the same.
                    if (!mListAbstract.contains(strText))
                        mListAbstract.add(strText);
                    // Saved before finishing so the next opening of this screen offers the new
                    // text.
                    saveDiagnoseHistory();
                    Intent data = new Intent();
                    data.putExtra(PARAM_DIAGNOSES_ABSTRACT, strText);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    Toast.makeText(EditDiagnosesActivity.this, "内容不能为空", Toast.LENGTH_LONG).show();
                }
            }
        });
	}

    private void initContent () {
        mEtDiagnose = (EditText) findViewById(R.id.et_diagnoses_text);
        // A missing extra gives null, which the EditText shows as empty.
        String strText = getIntent().getStringExtra(PARAM_DIAGNOSES_ABSTRACT);
        mEtDiagnose.setText(strText);
        mIbClose = (ImageButton) findViewById(R.id.btn_close);
        mIbClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEtDiagnose.setText("");
                mEtDiagnose.setSelection(0);
            }
        });

        saveDiagnoseHistory();
        // The history must be loaded before addHistoryLinearLayout reads it, because the chips are
        // built only once, from the list's contents at this point.
        loadDiagnoseHistory();

        addHistoryLinearLayout(mListAbstract);

    }

    private void loadDiagnoseHistory() {
        String filename = Constant.LOGO_STORAGE_PATH + HISTORY_FILE;
        if (new File(filename).exists()) {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = new FileInputStream(filename);
                ois = new ObjectInputStream(fis) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                        // Only ArrayList and String resolve. Any other class named in the stream
                        // raises InvalidClassException, and the catch below logs it.
                        String name = desc.getName();
                        if (!ArrayList.class.getName().equals(name)
                                && !String.class.getName().equals(name)) {
                            throw new InvalidClassException(name, "Unexpected class in history file");
                        }
                        return super.resolveClass(desc);
                    }
                };
                // Cleared before reading, so a failed read leaves an empty history rather than
                // stale entries. On success the field is replaced by the deserialized list.
                mListAbstract.clear();
                mListAbstract = (ArrayList<String>) ois.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fis != null)
                        fis.close();
                    if (ois != null)
                        ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void saveDiagnoseHistory() {
        // An empty history writes nothing, so any existing file on disk is left as it is.
        if (mListAbstract == null || mListAbstract.isEmpty())
            return;
        FileOutputStream fout = null;
        ObjectOutputStream oos = null;
        String filename = Constant.LOGO_STORAGE_PATH + HISTORY_FILE;

        try {
            // Opening the stream truncates the file, so the whole list is rewritten each time.
            fout = new FileOutputStream(filename);
            oos = new ObjectOutputStream(fout);
            // keep only the 10 most recent entries
            while (mListAbstract.size() > 10) {
                // With 12 entries, the two oldest at the front are removed. This trims the
                // in-memory list as well as the file.
                mListAbstract.remove(0);
            }
            oos.writeObject(mListAbstract);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }  finally {
            try {
                if (fout != null)
                    fout.close();
                if (oos != null)
                    oos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Groups chips into horizontal rows inside ll_history_diagnose_list. It measures each text's
     * width, and a row takes another chip only while its remaining width can hold it.
     */
    private void addHistoryLinearLayout(List<String> listHistorys) {

        if (listHistorys == null || listHistorys.isEmpty()) return;
        LayoutInflater inflater =
                (LayoutInflater)getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);


        LinearLayout llParent = (LinearLayout) findViewById(R.id.ll_history_diagnose_list);

        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        // Usable row width is the screen width less 36dp. Each chip takes its text width plus 26dp
        // of inner padding, with 10dp between chips. For example, on a 1080px screen at densityDpi
        // 480 the row is 972px, the padding 78px and the gap 30px.
        int nParentWidth = point.x - dpToPixel(36);
        int nInnerSpace  = dpToPixel(26);
        int nSpace       = dpToPixel(10);

        // lay the history items out in horizontal rows, starting a new row when the current one is full
        int nLineWidth = 0;
        LinearLayout llLine = null;
        for (final String s : listHistorys) {
            View view = inflater.inflate(R.layout.layout_diagnose_history_item, null);
            LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll_histroy_diagnose);
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEtDiagnose.setText(s);
                    mEtDiagnose.setSelection(s.length());
                }
            });
            TextView tv = (TextView) view.findViewById(R.id.tv_histroy_diagnose);
            tv.setText(s);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEtDiagnose.setText(s);
                    mEtDiagnose.setSelection(s.length());
                }
            });

            TextPaint textPaint = tv.getPaint();
            int nWidth = (int)textPaint.measureText(s) +nInnerSpace;

            // A new row starts for the first item or when the remaining width is smaller than the
            // chip, and nLineWidth is reset to the full row width. Continuing the example, a 200px
            // text gives a 278px chip, leaving 972-278-30=664px after it is placed.
            if (nLineWidth < nWidth || llLine == null) {
                llLine = new LinearLayout(this);
                llLine.setOrientation(LinearLayout.HORIZONTAL);
                llLine.setPadding(0,0,0,10);
                ViewGroup.LayoutParams llLineLp =
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                llLine.setLayoutParams(llLineLp);
                llParent.addView(llLine);
                nLineWidth = nParentWidth;
            }
            // The chip is placed only when it fits, so a chip wider than a whole row gets a fresh
            // row but is not added to it.
            if (nLineWidth >= nWidth && llLine != null) {
                llLine.addView(view);
                nLineWidth = nLineWidth - nWidth - nSpace;
            }
        }
    }

    public int dpToPixel(int dp) {
        Resources r = getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values. At
        // densityDpi 240, 10dp gives 15 + 0.5 = 15.5, so 15.
        float px = dp * (metrics.densityDpi / 160f) + 0.5f;
        return (int) px;
    }

    public  int pixelToDp(int pixel) {
        Resources r = getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        // Same rounding in reverse: at densityDpi 320, 25 pixels give 12.5 + 0.5 = 13, so 13dp.
        float dp = pixel / (metrics.densityDpi / 160f) + 0.5f;
        return (int)dp;
    }

    @Override
	public String getActiveShortName() {
		return "eda_act";
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A press on an area that no view consumed hides the soft keyboard, provided the focused
		// view is attached to a window.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

    private void finishActivity(List<String> listAbstracts) {
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        finish();
    }


	@Override
	public void finish() {
		super.finish();
		// Every call to finish, including the one after publishing, plays the left-in, right-out
		// transition.
		overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
	}
}
