package cn.com.alterex.funner.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

import com.lidroid.xutils.BitmapUtils;

import java.util.List;

/**
 * Base of the list adapters: holds the context, the rows and an image loader; subclasses set
 * them and supply getView. A null list shows no rows.
 */
public abstract class ParentBaseAdapter<T> extends BaseAdapter {

	protected Context context;

	protected List<T> list;

	protected BitmapUtils bitmapUtils;

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public T getItem(int position) {
		// There is no null check. It is called only for positions below getCount.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** Replaces the rows and redraws the list. */
	public void update(List<T> list) {
		// The list is kept as given, not copied.
		this.list = list;
		notifyDataSetChanged();
	}
}
