/*
 * Ticket name, code, price and status, all held as strings.
 */
package cn.com.alterex.funner.models;

public class TicketCode {
	public String ticket_name;
	public String ticket_code;
	public String ticket_price;
	public String ticket_status;
}
