// Stand-in for the xUtils 2.x DbException: the checked error every DbUtils call throws.
package com.lidroid.xutils.exception;

public class DbException extends Exception {

	public DbException(String message) {
		super(message);
	}

	public DbException(Throwable cause) {
		super(cause);
	}
}
