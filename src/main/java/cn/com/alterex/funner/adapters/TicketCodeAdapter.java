/*
 * Lists issued ticket codes with each ticket's name, fee and usage status. The status label is
 * styled by the ticket's is_use value: "0" gives a blue "unused" label and "1" a red "used" label.
 */
package cn.com.alterex.funner.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.models.Ticket;

import com.lidroid.xutils.BitmapUtils;

import java.util.List;

	/**
	 * Rows are read-only; the adapter only binds ticket fields to views.
	 */
	public class TicketCodeAdapter extends ParentBaseAdapter<Ticket> {
		

		public TicketCodeAdapter(Context context, List<Ticket> list) {
			super();
			this.context = context;
			this.list = list;
			bitmapUtils = new BitmapUtils(context);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final Holder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.ticketcode_item, null);
				holder = new Holder();
				holder.ticketcode = (TextView) convertView.findViewById(R.id.ticketcode);
				holder.ticketstatus = (TextView) convertView.findViewById(R.id.ticketstatus);
				holder.ticketname = (TextView) convertView.findViewById(R.id.ticketname);
				holder.ticketprice = (TextView) convertView.findViewById(R.id.ticketprice);
				// The holder is kept in the view's tag so a recycled row skips the lookups.
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			Ticket ticket = list.get(position);
			holder.ticketcode.setText(ticket.code);
			holder.ticketname.setText(ticket.ticket_name);
			holder.ticketprice.setText(ticket.ticket_fee);
			// Any is_use value other than "0" or "1" changes nothing on the label, so a recycled
			// row keeps the status style and text it showed before.
			if ("0".equals(ticket.is_use)) {
				holder.ticketstatus.setBackgroundResource(R.drawable.frame_blue2);
				holder.ticketstatus.setTextColor(context.getResources().getColor(R.color.text_color_lightblue));
				holder.ticketstatus.setText("未使用");
			} else if ("1".equals(ticket.is_use)) {
				holder.ticketstatus.setBackgroundResource(R.drawable.frame_red2);
				holder.ticketstatus.setTextColor(context.getResources().getColor(R.color.text_color_red));
				holder.ticketstatus.setText("已使用");
			}
			return convertView;
		}

		class Holder {
			public TextView ticketcode;
			public TextView ticketstatus;
			public TextView ticketname;
			public TextView ticketprice;
		}
	}
