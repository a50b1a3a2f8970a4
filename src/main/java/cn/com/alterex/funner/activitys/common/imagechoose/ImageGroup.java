/*
 * Holds a directory's display name and a mutable list of image paths that callers fill through
 * getImages; reverseImage flips their order in place.
 */
package cn.com.alterex.funner.activitys.common.imagechoose;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 一个目录中的图片
 */
public class ImageGroup {

	private String dirName;
	private ArrayList<String> images = new ArrayList<String>();

	public ImageGroup(String dirName) {
		this.dirName = dirName;
	}

	public String getDirName() {
		return dirName;
	}

	public ArrayList<String> getImages() {
		return images;
	}

	public void reverseImage() {
		Collections.reverse(images);
	}
}
