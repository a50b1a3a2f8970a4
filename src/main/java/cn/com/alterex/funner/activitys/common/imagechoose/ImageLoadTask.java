/*
 * Loads all external image paths from the media store in the background and groups them by parent
 * directory. The query sorts rows by ascending modification time, and the LinkedHashMap keeps
 * groups in the order their first image appears. Both the groups and each group's paths therefore
 * run from oldest to newest. onPostExecute passes the listener a success flag, an error text when
 * no cursor came back, and the groups.
 */
package cn.com.alterex.funner.activitys.common.imagechoose;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 从媒体库读出所有图片，按所在目录分组（每组按修改时间由旧到新）
 */
public class ImageLoadTask extends AsyncTask<Void, Void, ArrayList<ImageGroup>> {

	private Context context;
	private OnTaskResultListener listener;

	public ImageLoadTask(Context context, OnTaskResultListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected ArrayList<ImageGroup> doInBackground(Void... params) {
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_MODIFIED);
		if (cursor == null) {
			return null;
		}
		Map<String, ImageGroup> groups = new LinkedHashMap<String, ImageGroup>();
		while (cursor.moveToNext()) {
			String path = cursor.getString(0);
			File dir = new File(path).getParentFile();
			// Groups are keyed by full directory path, so two folders with the same name stay
			// separate while both show that name.
			ImageGroup group = groups.get(dir.getPath());
			if (group == null) {
				group = new ImageGroup(dir.getName());
				groups.put(dir.getPath(), group);
			}
			group.getImages().add(path);
		}
		cursor.close();
		return new ArrayList<ImageGroup>(groups.values());
	}

	@Override
	protected void onPostExecute(ArrayList<ImageGroup> result) {
		// An empty media store still counts as success, with an empty list; only a null cursor
		// counts as failure.
		listener.onResult(result != null, result == null ? "查询图片失败" : null, result);
	}
}
