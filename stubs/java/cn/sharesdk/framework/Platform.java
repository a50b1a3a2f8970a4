// Stand-in for ShareSDK 2.x Platform: a social network to share to. share() records the share in the static
// `last` (the platform, with its name and the shared params) for tests to read.
package cn.sharesdk.framework;

public class Platform {
	public static final int SHARE_TEXT = 1;

	public static volatile Platform last;

	public final String name;
	public ShareParams shared;

	public Platform(String name) {
		this.name = name;
	}

	public void share(ShareParams params) {
		// This only records the share; ShareSDK would send it.
		shared = params;
		last = this;
	}

	public static class ShareParams {
		public String text;
		public int shareType;

		public void setText(String text) {
			this.text = text;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}
	}
}
