/*
 * Application subclass that turns on ACRA crash reporting at startup. The annotation sets a dialog
 * built from string resources, after which reports are sent as form data by HTTP POST to the given
 * URI.
 */
package fei.mergepicfull;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(formUri = "https://reports.example/app/MergePic/acra.php", httpMethod = HttpSender.Method.POST, mode = ReportingInteractionMode.DIALOG, resDialogText = R.string.acra_dialog_text, resDialogCommentPrompt = R.string.acra_dialog_comment_prompt, resDialogTitle = R.string.acra_dialog_title, reportType = HttpSender.Type.FORM)
public class MyApplication extends Application {
	@Override
	public void onCreate() {

		super.onCreate();

		// The following line triggers the initialization of ACRA
		ACRA.init(this);
	}
}
