/*
 * Builds an about screen when the activity is created, using the AboutPage library. The page shows
 * the launcher image, a version line made from a string resource plus a fixed version number, and
 * a contact group with email, website, Instagram, YouTube and Play Store entries. The Play Store
 * entry uses the app's own package name.
 */
package dcm.pianomidibleusb.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import dcm.pianomidibleusb.R;
import mehdi.sakout.aboutpage.AboutPage;
import mehdi.sakout.aboutpage.Element;

public class AboutActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Resources res = getResources();
		// The resource text and the fixed number are joined with one space, so a resource of
		// "Version" gives "Version 1.0.10".
		String version = res.getString(R.string.version) + " 1.0.10";

		Element versionElement = new Element();
		versionElement.setTitle(version);

		View aboutPage = new AboutPage(this)
				.isRTL(false)
				.setImage(R.mipmap.ic_launcher)
				.addItem(versionElement)
				.addGroup(res.getString(R.string.connect_with_us))
				.addEmail("contact@keyboard-app.example")
				.addWebsite("https://keyboard-app.example")
				.addInstagram("keyboard_app_demo")
				.addYoutube("EXAMPLE_CHANNEL_ID")
				.addPlayStore(getPackageName())
				.create();
		setContentView(aboutPage);
	}

	@Override
	public void onBackPressed() {
		// Back closes only this screen.
		finish();
	}
}
