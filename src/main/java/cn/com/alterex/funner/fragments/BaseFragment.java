/*
 * Base for the app's fragments that turns a subclass's layout id into a view and then hands
 * control back in a fixed order. onCreateView inflates, injects annotated views, and then calls
 * setupViews before initialized. ac is set in onAttach, before the view is created. Helpers for
 * titles, toasts, empty-field checks and a custom dialog build on that state.
 */
package cn.com.alterex.funner.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.alterex.funner.FunnerApplication;
import cn.com.alterex.funner.R;
import cn.com.alterex.funner.util.ToastUtil;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;

public abstract class BaseFragment extends Fragment {

    protected BitmapUtils bitmapUtils;
    protected AlertDialog actionDialog;
    protected TextView title;
    protected Activity ac;
    protected View parentView;
    LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater=inflater;
        // The container is passed only for layout parameters; with attachToRoot false the fragment
        // manager attaches the returned view.
        this.parentView = inflater.inflate(getLayoutId(), container, false);
        bitmapUtils = new BitmapUtils(getActivity());
        //将view和控件进行绑定
        ViewUtils.inject(this, parentView);
        // Runs after injection so subclasses find their ViewInject fields filled.
        setupViews(parentView);
        initialized();
        return parentView;
    }

    protected void setTitle(String text) {
        // Needs parentView, so it works only after inflation; layouts without a title view are
        // left unchanged.
        title = (TextView) parentView.findViewById(R.id.title);
        if (title != null) {
            title.setText(text);
            title.setTypeface(FunnerApplication.typeface);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ac = activity;
    }

    /**
     * 返回当前布局Id
     */
    protected abstract int getLayoutId();

    protected abstract void setupViews(View parentView);

    public abstract void updateView();

    protected abstract void initialized();


    protected boolean checkNull(EditText e, String name) {
        // Whitespace counts as empty: "   " trims to "" and returns true after toasting name plus
        // the suffix.
        if ("".equals(e.getText().toString().trim())) {
            showToast(name + "不能为空");
            return true;
        }
        return false;
    }


    //Toast
    protected void showToast(String msg) {
        ToastUtil.showShort(ac, msg);
    }

	protected void showMyDialog(String title) {
		// showMyDialogBtn1 looks up views in this dialog, so this must be called first.
		actionDialog = new AlertDialog.Builder(getActivity()).create();
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_alert, null);
		TextView dialogTitle = (TextView) view.findViewById(R.id.title);
		dialogTitle.setText(title);
		actionDialog.show();
		// The custom layout is set after show() and becomes the dialog's content.
		actionDialog.setContentView(view);
	}
	protected LinearLayout showMyDialogBtn1(String name){
		LinearLayout ll_btn1 = (LinearLayout) actionDialog
				.findViewById(R.id.ll_btn1);
		TextView btn_text1 = (TextView) ll_btn1.findViewById(R.id.btn_text1);
		btn_text1.setText(name);
		ll_btn1.setVisibility(View.VISIBLE);
		return ll_btn1;
		
	}

}
