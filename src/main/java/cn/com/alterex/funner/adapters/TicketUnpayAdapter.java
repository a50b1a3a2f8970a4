/*
 * Shows the tickets of an unpaid order, one read-only row per ticket with its name, fee and
 * quantity, reusing recycled rows through a holder kept in the view's tag.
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

	public class TicketUnpayAdapter extends ParentBaseAdapter<Ticket> {

		public TicketUnpayAdapter(Context context, List<Ticket> list) {
			super();
			this.context = context;
			this.list = list;
			bitmapUtils = new BitmapUtils(context);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final Holder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.ticketunpay_item, null);
				holder = new Holder();
				holder.ticketname = (TextView) convertView.findViewById(R.id.ticketname);
				holder.ticketprice = (TextView) convertView.findViewById(R.id.ticketprice);
				holder.ticketnum = (TextView) convertView.findViewById(R.id.ticketnum);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			Ticket ticket = list.get(position);

			holder.ticketname.setText(ticket.ticket_name);
			holder.ticketprice.setText(ticket.ticket_fee);
			// Every field is set on each bind, so a recycled row shows nothing of its former
			// ticket.
			holder.ticketnum.setText(ticket.ticket_num);

			return convertView;
		}

		class Holder {
			public TextView ticketname;
			public TextView ticketprice;
			public TextView ticketnum;
		}

	}
