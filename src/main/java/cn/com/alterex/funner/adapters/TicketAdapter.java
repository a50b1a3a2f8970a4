/*
 * Lets the user pick how many of each ticket to order. Each row shows a ticket's name, fee and
 * count, and its plus and minus buttons change that count, write it into a map keyed by ticket_id
 * and move a shared total TextView up or down by one fee. The map and the total view come from the
 * caller, so the caller reads the order and the sum straight from them. The total is kept only as
 * text: each click parses it, adds or subtracts, and writes it back.
 */
package cn.com.alterex.funner.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.models.Ticket;
import cn.com.alterex.funner.util.CheckUtil;

import com.lidroid.xutils.BitmapUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TicketAdapter extends ParentBaseAdapter<Ticket> {
	/**
	 * Replaced by the constructor's map, which the caller keeps; counts are stored as strings such
	 * as "2".
	 */
	private Map<String, String> ordermap = new HashMap<String, String>();
	/**
	 * One total view shared by all rows; each click reads and rewrites it.
	 */
	TextView totalprice;

	public TicketAdapter(Context context, List<Ticket> list, TextView totalprice, Map<String, String> map) {
		super();
		this.context = context;
		this.list = list;
		this.totalprice = totalprice;
		this.ordermap = map;
		bitmapUtils = new BitmapUtils(context);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.ticket_item, null);
			holder = new Holder();
			holder.ticketname = (TextView) convertView.findViewById(R.id.ticketname);
			holder.ticketprice = (TextView) convertView.findViewById(R.id.ticketprice);
			holder.iv_sub = (ImageView) convertView.findViewById(R.id.iv_sub);
			holder.iv_add = (ImageView) convertView.findViewById(R.id.iv_add);
			holder.et_num = (EditText) convertView.findViewById(R.id.et_num);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final Ticket ticket = list.get(position);

		holder.ticketname.setText(ticket.ticket_name);
		holder.ticketprice.setText(ticket.ticket_fee);
		// A recycled row shows this ticket's own count, not the one of the ticket it showed before.
		holder.et_num.setText(ordermap.containsKey(ticket.ticket_id) ? ordermap.get(ticket.ticket_id) : "0");
		holder.iv_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty quantity field counts as zero, e.g. a cleared field shows "1" after plus.
				String count = holder.et_num.getText().toString();
				int num = (CheckUtil.isEmpty(count) ? 0 : Integer.parseInt(count)) + 1;
				holder.et_num.setText(num + "");

				// Add one ticket's price to the running total
				int price = Integer.parseInt(holder.ticketprice.getText().toString());
				String total_price = totalprice.getText().toString();
				if (CheckUtil.isEmpty(total_price)) {
					total_price = "0";
				}
				int total = Integer.parseInt(total_price);
				total += price;
				totalprice.setText(total + "");
				// Recording the count lets a recycled row show it again when it scrolls back.
				ordermap.put(ticket.ticket_id, String.valueOf(num));

			}
		});
		holder.iv_sub.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String count = holder.et_num.getText().toString();
				int num = (CheckUtil.isEmpty(count) ? 0 : Integer.parseInt(count)) - 1;
				// Minus at zero only resets the field to "0" and returns, so the total and the map
				// stay as they were. An empty field also counts as zero here.
				if (num < 0){
					num = 0;
					holder.et_num.setText(num + "");
					return;
				}
				holder.et_num.setText(num + "");

				// Subtract one ticket's price from the running total
				int price = Integer.parseInt(holder.ticketprice.getText().toString());
				String total_price = totalprice.getText().toString();
				if (CheckUtil.isEmpty(total_price)) {
					total_price = "0";
				}
				int total = Integer.parseInt(total_price);
				total -= price;
				totalprice.setText(total + "");
				ordermap.put(ticket.ticket_id, String.valueOf(num));
			}
		});
		return convertView;
	}

	class Holder {
		public TextView ticketname;
		public TextView ticketprice;
		public ImageView iv_sub;
		public ImageView iv_add;
		public EditText et_num;

	}
}
