/*
 * Composes a grid-style group logo from member avatar files and stores it as a JPEG under
 * GROUP_LOGO_STORAGE, named by group ID. makeGroupLogo picks a tile size and a per-row tile count
 * from the member count. It loads each avatar downsampled, or uses a default head when the file is
 * missing or can't be decoded. It then scales each avatar to its tile and draws the rows centred
 * on the canvas. The lookup helpers build the same <id>.jpg path, so they find what makeGroupLogo
 * writes.
 */
package com.lannozo.superapp4doctor.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.utils.CommonMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GroupLogoMaker {
	private static final String TAG = GroupLogoMaker.class.getSimpleName();
	
	public static final String GROUP_LOGO_STORAGE = Constant.DATA_PATH + "/GroupLogo/";
	
	/**
	 * True when the JPEG that makeGroupLogo writes for this ID is present.
	 */
	public static boolean isGroupLogoExist(long lGroupID) {
		String strLogo = GROUP_LOGO_STORAGE + lGroupID + ".jpg";
		
		File logo = new File(strLogo);
		
		return logo.exists();
	}

    public static boolean isGroupLogoExist(Group group) {
        String strPath = GROUP_LOGO_STORAGE + group.getId() + ".jpg";

        File logo = new File(strPath);
        return logo.exists();
    }

    public static String getGroupLogo(Group group) {
        return GROUP_LOGO_STORAGE + group.getId() + ".jpg";
    }

    public static String getGroupLogo(long lGroupID) {
        return GROUP_LOGO_STORAGE + lGroupID + ".jpg";
    }

	/**
	 * Per-row layout state, one entry per row: columnCount tiles planned, columnProcessed tiles
	 * drawn so far.
	 */
	private static class ColumnInfo {
		int columnProcessed;
		int columnCount;
	};
	
	/**
	 * 为讨论组做logo
	 * @param group 讨论组, 其logo成员uin的List用于合成logo
	 * @param logoWidthInPixel 输出logo的宽度
	 * @param logoHeightInPixel 输出logo的长度
	 * @return 合成的图片存储路径
	 */
	public static String makeGroupLogo(Context context, Group group, int logoWidthInPixel, int logoHeightInPixel) {
		// With no members, no file is written and null is returned.
		if (group.getGroupLogoUinList().isEmpty()) {
			return null;
		}

		/* 生成一个Bitmap */
		Bitmap logo = Bitmap.createBitmap(logoWidthInPixel, logoHeightInPixel, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(logo);
		cv.drawColor(context.getResources().getColor(R.color.logo_icon_bg));
		
		int margin = CommonMethod.dip2px(context, 2);
		/* 计算缩小了之后, 每一条的宽度 */
		int logoSingleWidth = (logoWidthInPixel - margin * 3) / 2;
		/* 如果人数超过4人，实际上是按照3*3的网格进行布局 */
		if (group.getGroupLogoUinList().size() > 4) {
			// Tile side is two per row with three margins by default, three per row with four
			// margins above four members, and one tile with two margins for a single member; e.g.
			// width 100 and margin 4 give 44, 28 and 92.
			logoSingleWidth = (logoWidthInPixel - margin * 4) / 3;
		}
		if (group.getGroupLogoUinList().size() == 1) {
			logoSingleWidth = logoWidthInPixel - margin * 2;
		}
		
		/* 计算一共有几行 */
		int row = 1;
		// 1-2 members take one row, 3-6 two rows, 7 or more three rows.
		if (group.getGroupLogoUinList().size() > 2 && group.getGroupLogoUinList().size() <= 6) {
			row = 2;
		} else if (group.getGroupLogoUinList().size() > 6) {
			row = 3;
		}

		ColumnInfo[] columnInfo = new ColumnInfo[row];
		for (int i = 0; i < row; ++i) {
			columnInfo[i] = new ColumnInfo();
		}
		
		// When the count doesn't fill the grid, the top row gets fewer tiles, e.g. 5 members give
		// 2 then 3 and 7 give 1, 3, 3.
		if (group.getGroupLogoUinList().size() == 1) {
			columnInfo[0].columnCount = 1;
		} else if (group.getGroupLogoUinList().size() == 2) {
			columnInfo[0].columnCount = 2;
		} else if (group.getGroupLogoUinList().size() == 3) {
			columnInfo[0].columnCount = 1;
			columnInfo[1].columnCount = 2;
		} else if (group.getGroupLogoUinList().size() == 4) {
			columnInfo[0].columnCount = 2;
			columnInfo[1].columnCount = 2;
		} else if (group.getGroupLogoUinList().size() == 5) {
			columnInfo[0].columnCount = 2;
			columnInfo[1].columnCount = 3;
		} else if (group.getGroupLogoUinList().size() == 6) {
			columnInfo[0].columnCount = 3;
			columnInfo[1].columnCount = 3;
		} else if (group.getGroupLogoUinList().size() == 7) {
			columnInfo[0].columnCount = 1;
			columnInfo[1].columnCount = 3;
			columnInfo[2].columnCount = 3;
		} else if (group.getGroupLogoUinList().size() == 8) {
			columnInfo[0].columnCount = 2;
			columnInfo[1].columnCount = 3;
			columnInfo[2].columnCount = 3;
		} else if (group.getGroupLogoUinList().size() == 9) {
			columnInfo[0].columnCount = 3;
			columnInfo[1].columnCount = 3;
			columnInfo[2].columnCount = 3;
		} 

		/* 绘制成员logo */
        int nColumnIndex = 0;
        Bitmap defaultHeadPhoto = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.default_user_head);
		for (int i = 0; i < group.getGroupLogoUinList().size(); ++i) {
            File logoFile = new File(User.getLogoPath(group.getGroupLogoUinList().get(i)));

            Bitmap userLogo = null;
            if (logoFile.exists()){
                // Reads only the dimensions first, then decodes with a sample size of width/100
                // when wider than 100 px (e.g. 450 px wide gives 4), to keep memory low before
                // scaling.
                BitmapFactory.Options op = new BitmapFactory.Options();
                op.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(logoFile.getPath(), op);
                op.inSampleSize = 1;
                int nWidthScale = 1;
                if (op.outWidth > 100 ){
                    nWidthScale = op.outWidth / 100;
                }
                op.inSampleSize = nWidthScale;
                op.inJustDecodeBounds = false;

                userLogo = BitmapFactory.decodeFile(logoFile.getPath(), op);
            } else {
                userLogo = defaultHeadPhoto;
            }
            // A failed decode also falls back to the default head.
            if (userLogo == null){
                userLogo = defaultHeadPhoto;
            }

			/* 先把图片缩小 */
			Bitmap bitmap = Bitmap.createScaledBitmap(userLogo, logoSingleWidth, logoSingleWidth, false);
			
			/* 计算绘制的位置, 每一行按其列数居中 */
			int left = columnInfo[nColumnIndex].columnProcessed
					* (logoSingleWidth + margin) + (logoWidthInPixel - columnInfo[nColumnIndex].columnCount * (logoSingleWidth + margin) + margin) / 2;
			// Each row is centred horizontally by its own tile count and the whole grid vertically
			// by the row count; e.g. 100x100, margin 4, tile 44, 3 members: row 0 tile at (28,4),
			// row 1 tiles at (4,52) and (52,52).
			int top = nColumnIndex * (logoSingleWidth + margin ) + (logoHeightInPixel - (logoSingleWidth + margin) * row + margin) / 2;
			
			/* 绘制头像 */
			cv.drawBitmap(bitmap, left, top, null);

			++columnInfo[nColumnIndex].columnProcessed;
			
			/* 如果这一行已经满了, 则要另起一行画 */
			if (columnInfo[nColumnIndex].columnCount == columnInfo[nColumnIndex].columnProcessed) {
				// Moves to the next row once the current row's planned tiles are drawn; for 1 to 9
				// members the planned counts add up to the member count.
				++nColumnIndex;
			}

            // The shared default head is kept for later members and is recycled only in the
            // finally block.
            if (userLogo != defaultHeadPhoto){
                userLogo.recycle();
            }

            // createScaledBitmap can return its source when the size already matches, so the
            // scaled copy is recycled only when it is a distinct object.
            if (bitmap != userLogo){
                bitmap.recycle();
            }
		}

		cv.save(Canvas.ALL_SAVE_FLAG);
		cv.restore();


		
		/* 把bitmap存放到jpg文件中 */
		String groupLogoPath = GROUP_LOGO_STORAGE + group.getId() + ".jpg";
		File logoPath = new File(GROUP_LOGO_STORAGE);
		// Creates the storage directory on first use.
		if (!logoPath.exists()) {
			logoPath.mkdirs();
		}
		File logoFile = new File(groupLogoPath);

		try {
			OutputStream os = new FileOutputStream(logoFile);
			// Written as JPEG at quality 40; any IOException is logged and null is returned
			// instead of the path.
			logo.compress(Bitmap.CompressFormat.JPEG, 40, os);
			os.flush();
			os.close();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			groupLogoPath = null;
		} finally {
			// Both bitmaps are recycled whether or not writing succeeded.
			logo.recycle();
            defaultHeadPhoto.recycle();
		}
		

		return groupLogoPath;
	}
}
