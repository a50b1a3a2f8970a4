package cn.com.alterex.funner.widget.dialog;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import cn.com.alterex.funner.R;
import cn.com.alterex.funner.activitys.BaseActivity;
import cn.com.alterex.funner.models.LocationInfo;

import java.net.URISyntaxException;

/**
 * 百度地图和高德地图都已安装时选择用哪个打开地点（extra "locInfo"）
 */
public class MapSelectDialog extends BaseActivity implements View.OnClickListener {

	private LocationInfo locInfo;

	@Override
	protected int getLayoutId() {
		return R.layout.map_select_dialog;
	}

	@Override
	protected void setupViews() {
		locInfo = getIntent().getParcelableExtra("locInfo");
		findViewById(R.id.map_baidu).setOnClickListener(this);
		findViewById(R.id.map_gaode).setOnClickListener(this);
		findViewById(R.id.rl_root).setOnClickListener(this);
	}

	@Override
	protected void initialized() {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.rl_root && locInfo != null) {
			try {
				String label = getPackageManager().getApplicationLabel(
						getPackageManager().getApplicationInfo(getPackageName(), 0)).toString();
				String uri;
				if (v.getId() == R.id.map_baidu) {
					uri = "intent://map/marker?location=" + locInfo.location.lat + "," + locInfo.location.lng
							+ "&title=" + locInfo.name + "&content=" + locInfo.address + "&src=" + label
							+ "#Intent;scheme=bdapp;end";
				} else {
					uri = "androidamap://viewMap?sourceApplication=" + label + "&poiname=" + locInfo.name
							+ "&lat=" + locInfo.location.lat + "&lon=" + locInfo.location.lng + "&dev=0";
				}
				startActivity(Intent.parseUri(uri, 0));
			} catch (URISyntaxException | PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		finish();
	}
}
