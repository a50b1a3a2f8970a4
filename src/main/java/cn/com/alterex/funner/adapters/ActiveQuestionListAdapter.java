/*
 * Renders question rows from ConsultJB.Consult items: a title, the question text, an avatar and,
 * when there are replies, a reply block. update replaces the list and refreshes; rows are reused
 * through a ViewHolder kept in the view tag.
 */
package cn.com.alterex.funner.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.common.bitmap.RoundedBitmapLoadCallBack;
import cn.com.alterex.funner.models.ConsultJB;
import cn.com.alterex.funner.net.NetURL;
import cn.com.alterex.funner.util.CheckUtil;

import com.lidroid.xutils.BitmapUtils;

import java.util.List;

/**
 * 问题列表PageItem
 */
public class ActiveQuestionListAdapter extends BaseAdapter{

    List<ConsultJB.Consult> list;
    Context context;
    protected BitmapUtils bitmap;

    
    public ActiveQuestionListAdapter(Context context) {
		super();
		this.context = context;
		bitmap = new BitmapUtils(context);
	}

	@Override
    public int getCount() {
        // Until update supplies a list, the adapter shows no rows.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;


        if (convertView == null) {
            holder = new ViewHolder();
            
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_question_list, null);

            holder.reply_content = (TextView) convertView.findViewById(R.id.reply_content);

            holder.user_icon = (ImageView) convertView.findViewById(R.id.user_icon);

            holder.reply_layout = (LinearLayout) convertView.findViewById(R.id.reply_layout);

            holder.question_content = (TextView) convertView.findViewById(R.id.question_content);

            holder.reply_title = (TextView) convertView.findViewById(R.id.reply_title);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ConsultJB.Consult consult = list.get(position);


        StringBuilder title = new StringBuilder();
        title.append(consult.be_reply_nickname);
        
		// With a nickname "A" and reply_num 3, the title becomes "A · 3个回复" and the reply block
		// shows detail. With 0 replies the title is just the nickname and the block is hidden;
		// both branches set visibility because rows are recycled.
		if (consult.reply_num > 0) {
			holder.reply_layout.setVisibility(View.VISIBLE);
			title.append(" · ").append(consult.reply_num).append("个回复");
			holder.reply_content.setText(consult.detail);
		} else {
			holder.reply_layout.setVisibility(View.GONE);
		}
        
        holder.reply_title.setText(title.toString());
        holder.question_content.setText(consult.be_reply_detail);
        // Writes "0" back into the Consult item itself when be_reply_uid is empty, so later
        // readers of the same object see "0"; this row does not use the field.
        if(CheckUtil.isEmpty(consult.be_reply_uid))
            consult.be_reply_uid = "0";
        bitmap.display(holder.user_icon, NetURL.iconbyfid("user",consult.icon_id), new RoundedBitmapLoadCallBack());

        return convertView;
    }
    
    public void update(List<ConsultJB.Consult> consult) {
    	this.list = consult;
    	notifyDataSetChanged();
    }

    class ViewHolder {
        ImageView user_icon;
        LinearLayout reply_layout;
        TextView question_content;
        TextView reply_title;
        TextView reply_content;
    }
}
