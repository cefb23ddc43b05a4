/*
 * Shows the contact list layout with the action bar hidden; its back button acts like the system
 * back key.
 */
package mx.com.elrorel.axphone;

import android.os.Bundle;
import android.view.View;

public class ContactListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initActionBar();
		setContentView(R.layout.activity_contact_list);

		findViewById(R.id_contact_list.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

}
