package com.lannozo.superapp4doctor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The classic emotion set of the chat input.
 * <p>
 * An emotion is named by its Chinese name, e.g. "微笑". In message text it is written as the
 * name in square brackets, "[微笑]", which is what is sent and stored; ContentToSpannable shows
 * each such code as its picture, and a code without a picture stays readable text. The picture
 * of the emotion at index i of the classic set is the drawable "emotion_" + i in three digits
 * ("emotion_000" to "emotion_089"), decoded once and cached.
 * <p>
 * Both lists handed to the emotion panel are in pages: after every EMOTIONS_PER_PAGE emotions,
 * and after the last one, comes the delete key (IsDelEmo), so a page of three rows of seven ends
 * with it. The recent list holds the last MAX_RECENT emotions picked, newest first, and is kept
 * across runs in SharedPreferences by load and save.
 */
public class EmotionManager {
    private static final String TAG = EmotionManager.class.getSimpleName();

    private static final String[] CLASSIC_EMOTIONS = {
            "微笑", "撇嘴", "色", "发呆", "得意", "流泪", "害羞", "闭嘴", "睡", "大哭",
            "尴尬", "发怒", "调皮", "呲牙", "惊讶", "难过", "酷", "冷汗", "抓狂", "吐",
            "偷笑", "可爱", "白眼", "傲慢", "饥饿", "困", "惊恐", "流汗", "憨笑", "大兵",
            "奋斗", "咒骂", "疑问", "嘘", "晕", "折磨", "衰", "骷髅", "敲打", "再见",
            "擦汗", "抠鼻", "鼓掌", "糗大了", "坏笑", "左哼哼", "右哼哼", "哈欠", "鄙视", "委屈",
            "快哭了", "阴险", "亲亲", "吓", "可怜", "菜刀", "西瓜", "啤酒", "篮球", "乒乓",
            "咖啡", "饭", "猪头", "玫瑰", "凋谢", "示爱", "爱心", "心碎", "蛋糕", "闪电",
            "炸弹", "刀", "足球", "瓢虫", "便便", "月亮", "太阳", "礼物", "拥抱", "强",
            "弱", "握手", "胜利", "抱拳", "勾引", "拳头", "差劲", "爱你", "NO", "OK"
    };

    /**
     * The delete key's name. It is no emotion name, so it never appears as a code in text.
     */
    private static final String DEL_EMOTION = "del";

    private static final int EMOTIONS_PER_PAGE = 20;

    private static final int MAX_RECENT = EMOTIONS_PER_PAGE;

    /**
     * A bracketed run without brackets inside; only names of the classic set are turned into
     * pictures.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("\\[([^\\[\\]]{1,8})\\]");

    private static final String PREFERENCES_NAME = "emotion";
    private static final String KEY_RECENT = "recent";
    /**
     * Separates the names in the stored recent list; it occurs in no name.
     */
    private static final String RECENT_SEPARATOR = ",";

    private static final List<String> sClassicList = Arrays.asList(CLASSIC_EMOTIONS);

    private static final List<String> sRecentList = new ArrayList<String>();

    private static final Map<String, Bitmap> sImageCache = new HashMap<String, Bitmap>();

    /**
     * The application context from load, used to read the pictures.
     */
    private static Context sContext;

    public static ArrayList<String> GetClassicEmotions() {
        return withDeleteKeys(sClassicList);
    }

    public static ArrayList<String> GetRecentEmotions() {
        synchronized (sRecentList) {
            return withDeleteKeys(sRecentList);
        }
    }

    /**
     * The text code of an emotion, "[name]"; null for the delete key or an unknown name.
     */
    public static String EmoToEncodeString(String emo) {
        if (!sClassicList.contains(emo)) {
            return null;
        }
        return "[" + emo + "]";
    }

    public static boolean IsDelEmo(String emo) {
        return DEL_EMOTION.equals(emo);
    }

    /**
     * Moves the emotion to the front of the recent list, dropping the oldest beyond MAX_RECENT.
     * The delete key and unknown names are ignored. Call save to keep the change.
     */
    public static void AddRecentEmotion(String emo) {
        if (!sClassicList.contains(emo)) {
            return;
        }
        synchronized (sRecentList) {
            sRecentList.remove(emo);
            sRecentList.add(0, emo);
            while (sRecentList.size() > MAX_RECENT) {
                sRecentList.remove(sRecentList.size() - 1);
            }
        }
    }

    /**
     * Reads the recent list kept by save and remembers the application context for the
     * pictures. Names no longer in the classic set are dropped.
     */
    public static void load(Context context) {
        sContext = context.getApplicationContext();
        String stored = getPreferences(context).getString(KEY_RECENT, "");
        synchronized (sRecentList) {
            sRecentList.clear();
            for (String emo : stored.split(RECENT_SEPARATOR)) {
                if (sClassicList.contains(emo) && !sRecentList.contains(emo)
                        && sRecentList.size() < MAX_RECENT) {
                    sRecentList.add(emo);
                }
            }
        }
    }

    public static void save(Context context) {
        StringBuilder stored = new StringBuilder();
        synchronized (sRecentList) {
            for (String emo : sRecentList) {
                if (stored.length() > 0) {
                    stored.append(RECENT_SEPARATOR);
                }
                stored.append(emo);
            }
        }
        getPreferences(context).edit().putString(KEY_RECENT, stored.toString()).apply();
    }

    /**
     * The emotion's picture, decoded once and then served from memory; null for the delete key,
     * an unknown name, a missing drawable, or before load has run.
     */
    public static Bitmap getCacheEmotionImage(String emo) {
        int index = sClassicList.indexOf(emo);
        if (index < 0 || sContext == null) {
            return null;
        }
        synchronized (sImageCache) {
            Bitmap bitmap = sImageCache.get(emo);
            if (bitmap == null) {
                String name = String.format("emotion_%03d", index);
                int resId = sContext.getResources().getIdentifier(name, "drawable", sContext.getPackageName());
                if (resId == 0) {
                    Log.w(TAG, "no drawable " + name + " for " + emo);
                    return null;
                }
                bitmap = BitmapFactory.decodeResource(sContext.getResources(), resId);
                if (bitmap != null) {
                    sImageCache.put(emo, bitmap);
                }
            }
            return bitmap;
        }
    }

    /**
     * The text with every emotion code that has a picture shown as that picture, sizeDp square
     * and aligned to the line's bottom as in the input box; other text, unknown codes included,
     * is left as it is.
     * Null text gives an empty result.
     */
    public static CharSequence ContentToSpannable(Context context, String content, int sizeDp) {
        SpannableString spannable = new SpannableString(content == null ? "" : content);
        Matcher matcher = CODE_PATTERN.matcher(spannable);
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp,
                context.getResources().getDisplayMetrics()));
        while (matcher.find()) {
            Bitmap bitmap = getCacheEmotionImage(matcher.group(1));
            if (bitmap != null) {
                Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                drawable.setBounds(0, 0, size, size);
                spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM),
                        matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    private static ArrayList<String> withDeleteKeys(List<String> emotions) {
        ArrayList<String> paged = new ArrayList<String>();
        for (int i = 0; i < emotions.size(); i++) {
            paged.add(emotions.get(i));
            if ((i + 1) % EMOTIONS_PER_PAGE == 0 || i == emotions.size() - 1) {
                paged.add(DEL_EMOTION);
            }
        }
        return paged;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
