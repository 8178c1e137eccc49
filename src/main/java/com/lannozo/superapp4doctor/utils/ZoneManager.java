/*
 * Loads the region hierarchy from the bundled asset region/zh_CN.txt and caches it as a tree of
 * ZoneItem objects. Each line has the form "id|name", where the id is made of underscore-joined
 * segments naming its ancestors. parse attaches each line to the parent built from earlier lines.
 * The tree is built on the first getCacheZoneItemList call and reused afterwards.
 */
package com.lannozo.superapp4doctor.utils;

import android.content.Context;

import com.lannozo.superapp4doctor.data.ZoneItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class ZoneManager {
	public static ZoneManager instance() {
		if (null == instance) {
			instance = new ZoneManager();
		}
		return instance;
	}
	
	/**
	 * If loading fails, the cache stays null, so null is returned and the next call reads the
	 * asset again.
	 */
	public List<ZoneItem> getCacheZoneItemList(Context context) {
		if (null == mItemList)
			mItemList = getStorageZoneItemList(context);
		return mItemList;
	}

	private static ZoneManager instance = null;
	private List<ZoneItem> mItemList;
	
	private List<ZoneItem> getStorageZoneItemList(Context context) {
        InputStream is = null;
        try {
            String regionPath = "region/zh_CN.txt";
            is = context.getAssets().open(regionPath);
            // Reads in 1 KB chunks into a growing buffer until end of stream; the bytes are then
            // decoded with the platform default charset.
            ByteArrayBuffer baf = new ByteArrayBuffer(1024);
            byte[] buf = new byte[1024];
            while(true) {
                int bytesRead = is.read(buf);
                if(bytesRead == -1) {
                    break;
                }
                baf.append(buf, 0, bytesRead);
            }
            
            String s = new String(baf.buffer(), 0, baf.length());
            List<String> lineList = readLines(s);
            
            return parse(lineList);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            CommonUtils.closeFile(is);
        }
        return null;
	}
	
	/**
	 * Each line needs at least the "id|name" fields. For id "11_01_02", the loop builds parent ids
	 * ["11", "11_01"]; searchItem walks from top-level "11" to its child "11_01", and the new zone
	 * is appended to that child's sub-zone list. Parents must appear earlier in the file; a line
	 * whose parent is not found yet is skipped.
	 */
	private List<ZoneItem> parse(List<String> lineList) {
		List<ZoneItem> zoneList = new ArrayList<ZoneItem>();
		for (String line : lineList) {
			String[] Fields = parseLine(line);
			String[] idArray = Fields[0].split("\\_");
			if (idArray.length > 1) {
				List<String> parentIdList = new ArrayList<String>();
				String parentId = "";
				for (int i = 0;i < idArray.length - 1;++i) {
					if (parentId.equals("")) {
						parentId = idArray[i];
						parentIdList.add(idArray[i]);
					} else {
						parentId += "_";
						parentId += idArray[i];
						parentIdList.add(parentId);
					}
				}
				ZoneItem parentItem = searchItem(zoneList, parentIdList);
				if (null == parentItem)
					continue;
				
				ZoneItem newZone = new ZoneItem();
				newZone.setId(Fields[0]);
				newZone.setZone(Fields[1]);
				List<ZoneItem> subItemList = parentItem.getSubZone();
				if (null == subItemList) {
					subItemList = new ArrayList<ZoneItem>();
					subItemList.add(newZone);
					parentItem.setSubZone(subItemList);
				} else {
					subItemList.add(newZone);
				}
			} else {
				ZoneItem item = new ZoneItem();
				item.setId(Fields[0]);
				item.setZone(Fields[1]);
				zoneList.add(item);
			}
		}
		return zoneList;
	}
	
	/**
	 * Consumes idList from the front, one element per level, as it descends. The first item with a
	 * matching id is taken, and null is returned when any level is missing.
	 */
	private ZoneItem searchItem(List<ZoneItem> zoneList, List<String> idList) {
		ZoneItem item = null;
		for (ZoneItem ii : zoneList) {
			if (ii.getId().equals(idList.get(0))) {
				if (1 == idList.size()) {
					item = ii;
				} else {
					idList.remove(0);
					if (null != ii.getSubZone())
						item = searchItem(ii.getSubZone(), idList);
				}
				break;
			}
		}
		return item;
	}
	
	private List<String> readLines(String source) {
        List<String> lineList = new ArrayList<String>();
        
        String line = "";
        for (char c : source.toCharArray()) {
            // Both \n and \r end a line and empty lines are dropped, so "\r\n" endings give no
            // blank entries.
            if (c == '\n' || c == '\r') {
                if (!line.equals(""))
                    lineList.add(line);
                
                line = "";
                continue;
            }
            
            line += c;
        }
        if (!line.equals(""))
            lineList.add(line);
        
        return lineList;
	}
	
	private String[] parseLine(String line) {
		// The pipe is escaped because split takes a regular expression.
		return line.split("\\|");
	}
}
