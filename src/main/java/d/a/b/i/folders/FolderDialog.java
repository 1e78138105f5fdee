/*
 * Shows the folder list layout in an untitled dialog at 80% of the screen width, with a
 * FolderPicker in non-deletable select mode.
 */
package d.a.b.i.folders;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.draroza.screenshottouch.R;

import app.util2.AppUtils;

public class FolderDialog extends Dialog {
	public final FolderPicker folderPicker;

	public FolderDialog(Context context) {
		super(context);
		// The no-title feature has to be requested before setContentView, or Android rejects it.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View rootView = getLayoutInflater().inflate(R.layout.select_folder, null);
		setContentView(rootView);

		// Dialog width
		int screenWidth = AppUtils.getScreenWidth();
		// For example, a 1080 px screen gives an 864 px wide dialog.
		getWindow().setLayout((int)(screenWidth * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);

		folderPicker = new FolderPicker(false, rootView);
	}

}
