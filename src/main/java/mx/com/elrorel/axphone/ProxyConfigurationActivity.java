/*
 * Edits the HTTP proxy host, port, user name and password. onResume fills the fields from
 * ConfigurationManager, and Save parses the port, stores all four values there and applies them to
 * AxphoneManager before closing. An invalid port shows a toast and keeps the screen open, so
 * nothing is saved.
 */
package mx.com.elrorel.axphone;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.core.ConfigurationManager;

public class ProxyConfigurationActivity extends BaseActivity {

    private EditText mHostnameEditText;
    private EditText mPortEditText;
    private EditText mUsernameEditText;
    private EditText mPasswordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_proxy_configuration);

        // Enable the action up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get the edittext's references
        mHostnameEditText = (EditText) findViewById(R.id_proxy_configuration.hostnameEditText);
        mPortEditText = (EditText) findViewById(R.id_proxy_configuration.portEditText);
        mUsernameEditText = (EditText) findViewById(R.id_proxy_configuration.usernameEditText);
        mPasswordEditText = (EditText) findViewById(R.id_proxy_configuration.passwordEditText);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so edits not yet saved are replaced by the stored values when the
        // user comes back.
        super.onResume();

        String hostname = ConfigurationManager.getHttpProxyHostname();
        int port = ConfigurationManager.getHttpProxyPort();
        String username = ConfigurationManager.getHttpProxyUsername();
        String password = ConfigurationManager.getHttpProxyPassword();
        // A stored port of 0 shows as an empty field; any other value shows as its decimal text.
        String portString = (port == 0) ? "" : String.valueOf(port);

        mHostnameEditText.setText(hostname);
        mPortEditText.setText(portString);
        mUsernameEditText.setText(username);
        mPasswordEditText.setText(password);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.save_cancel, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns true at once. Save and Cancel break out and still pass the item to
                // super.
                NavUtils.navigateUpFromSameTask(this);

                return true;
            case R.id.save:
                // Closes only when saving succeeded, so a bad port leaves the entered values on
                // screen.
                if (onSaveClick()) {
                    finish();
                }

                break;
            case R.id.cancel:
                finish();

                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean onSaveClick() {
        boolean result = true;
        String hostname = mHostnameEditText.getText().toString();
        int port;

        try {
            // An empty or non-numeric field, such as "80a", makes parseInt throw
            // NumberFormatException. Range is not checked, so a value like 70000 is accepted.
            port = Integer.parseInt(mPortEditText.getText().toString());
        } catch (Exception e) {
            Toast.makeText(this, R.string.message_invalid_port, Toast.LENGTH_LONG).show();

            return false;
        }

        String username = mUsernameEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();

        // Save the values and set them in Axphone
        ConfigurationManager.setHttpProxyData(hostname, port, username, password);
        AxphoneManager.getInstance().setHttpProxy(hostname, port, username, password);

        return result;
    }
}
