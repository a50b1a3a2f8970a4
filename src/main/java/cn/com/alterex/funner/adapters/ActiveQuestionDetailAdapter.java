/*
 * Renders a thread of consultation posts, one row per ConsultJB.Consult, with a floor label, time,
 * optional text and image, avatar, nickname and an optional quoted reply. update replaces the list
 * and refreshes; getView reuses rows through a ViewHolder stored in the view tag. Each reply
 * button carries its row position as a tag and uses the adapter's Context as its click listener,
 * so that Context must implement View.OnClickListener or the cast in getView throws.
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
import cn.com.alterex.funner.util.TimeUtils;

import com.lidroid.xutils.BitmapUtils;

import java.util.List;

/**
 * 活动问题详情列表 
 */
public class ActiveQuestionDetailAdapter extends BaseAdapter{

    List<ConsultJB.Consult> list;
    Context context;
    BitmapUtils bitmapUtils;

    
    public ActiveQuestionDetailAdapter(Context context) {
		super();
		this.context = context;
		// One BitmapUtils serves all rows of this adapter.
		bitmapUtils = new BitmapUtils(context);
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


        // Views are inflated only when there is no recycled row; recycled rows bring their holder
        // back through the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_qusetion_detail_item, null);

            holder.user_icon = (ImageView) convertView.findViewById(R.id.user_icon);

            holder.user_name = (TextView) convertView.findViewById(R.id.user_name);

            holder.comment_text = (TextView) convertView.findViewById(R.id.comment_text);

            holder.comment_image = (ImageView) convertView.findViewById(R.id.comment_image);

            holder.comment_message = (TextView) convertView.findViewById(R.id.comment_message);

            holder.to_reply = (ImageView) convertView.findViewById(R.id.to_reply);
            
            holder.feedback_detail_reply_to = (LinearLayout) convertView.findViewById(R.id.feedback_detail_reply_to);
            holder.feedback_detail_reply_to_user_info = (TextView) convertView.findViewById(R.id.feedback_detail_reply_to_user_info);
            holder.feedback_detail_reply_to_content = (TextView) convertView.findViewById(R.id.feedback_detail_reply_to_content);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ConsultJB.Consult consult = list.get(position);
        StringBuilder text = new StringBuilder();
        
        // Positions 0 to 3 get fixed floor labels; from position 4 on the number is written out,
        // so position 5 reads "5楼", followed by "·" and the formatted time.
        switch (position) {
        case 0:
        	text.append("楼主");
			break;
        case 1:
        	text.append("沙发");
			break;
        case 2:
        	text.append("板凳");
			break;
        case 3:
        	text.append("地板");
			break;
		default:
			text.append(position);
			text.append("楼");
			break;
		}
        text.append("·").append(TimeUtils.getFormatTime(consult.createtime));
        holder.comment_message.setText(text.toString());

        // Every optional part sets its visibility in both branches, because a recycled row may
        // still show the previous post's state.
        if(CheckUtil.isEmpty(consult.detail)) {
        	holder.comment_text.setVisibility(View.GONE);
        }else {
        	holder.comment_text.setVisibility(View.VISIBLE);
        	holder.comment_text.setText(consult.detail);
        }
        
        if(CheckUtil.isEmpty(consult.fid)) {
        	holder.comment_image.setVisibility(View.GONE);
        }else {
        	holder.comment_image.setVisibility(View.VISIBLE);
        	// Asks for the "big" variant of the attached file.
        	bitmapUtils.display(holder.comment_image, NetURL.fileGet(consult.fid, "big"));
        }

        
        // The avatar is shown rounded by RoundedBitmapLoadCallBack.
        bitmapUtils.display(holder.user_icon, NetURL.iconbyfid("user", consult.icon_id), new RoundedBitmapLoadCallBack());
        
        holder.user_name.setText(consult.nickname);
        
        // The quote block appears only when the post answers another post (be_reply_id not empty).
        if(CheckUtil.isEmpty(consult.be_reply_id)) {
        	holder.feedback_detail_reply_to.setVisibility(View.GONE);
        }else {
        	holder.feedback_detail_reply_to.setVisibility(View.VISIBLE);
        	holder.feedback_detail_reply_to_user_info.setText("@"+consult.be_reply_nickname+"·"+TimeUtils.getFormatTime(consult.be_reply_createtime));
        	holder.feedback_detail_reply_to_content.setText(consult.be_reply_detail);
        }
        
        // The click handler reads this position back from the view's tag to know which post was
        // tapped.
        holder.to_reply.setTag(position);
        holder.to_reply.setOnClickListener((View.OnClickListener) context);

        return convertView;
    }
    
    public void update(List<ConsultJB.Consult> list) {
    	this.list = list;
    	notifyDataSetChanged();
    }

    class ViewHolder {
        ImageView user_icon;
        TextView user_name;
        TextView comment_text;
        ImageView comment_image;
        TextView comment_message;
        ImageView to_reply;
        
        LinearLayout feedback_detail_reply_to;
        TextView feedback_detail_reply_to_user_info;
        TextView feedback_detail_reply_to_content;

    }
}
