/*
 * Shows a login screen that lists congregations read through SQLiteAdapter and lets the user pick
 * one. The chosen congregation's name and language are saved to the "cssprefs" preferences before
 * CSSMobile is started. A row with a stored password first reveals a password field and waits for
 * matching input. An empty list sends the user to Settings instead, and a single password-less
 * entry is opened at once. The screen also shows a changelog when the stored version differs, a
 * root shutdown prompt and an about dialog, and it ignores the back key.
 */
package css.Mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends Activity {
	/**
	 * Opened for reading in onCreate and closed once the rows are copied into the list, so later
	 * handlers never touch the database.
	 */
	private SQLiteAdapter mySQLiteAdapter;
	/**
	 * Holds the password listener currently attached to the field, so a new row click can detach
	 * the previous one.
	 */
	private TextWatcher passwatcher;
	public String app_ver = null;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {    
		// The title feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.login);
		final EditText passfield = (EditText)findViewById(R.id.editText1);  
		final View backfield = findViewById(R.id.View02);
		backfield.setVisibility(View.INVISIBLE);
		passfield.setVisibility(View.INVISIBLE);
		final SharedPreferences settings = getSharedPreferences("cssprefs", MODE_PRIVATE);
         
    // When "lockmode" is true the screen is kept on for as long as this window is shown.
    boolean mode = settings.getBoolean("lockmode", false);

		if (mode) {
		   getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
			
		try {
			// If the package lookup fails, app_ver stays null, and the version check below then
			// always sees a difference.
			app_ver = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    }
		Calendar calendar = Calendar.getInstance();
		calendar.get(Calendar.MONTH);
		ListView congreg = (ListView) findViewById(R.id.listview1);  
		mySQLiteAdapter = new SQLiteAdapter(getApplicationContext());
		mySQLiteAdapter.openToRead();
		// The three lists are read as parallel columns, so index i in each belongs to the same
		// congregation. Row i becomes a map of col_1 to name, col_2 to password and col_3 to
		// language.
		List<String> lables1 = mySQLiteAdapter.getCongName();
    List<String> lables2 = mySQLiteAdapter.getCongPass();
    List<String> lables3 = mySQLiteAdapter.getCongLang();
    String[] from = { "col_1", "col_2", "col_3" };
    int[] to = { R.id.item1, R.id.item2, R.id.item3 };
    List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>(); 
    for (int i = 0; i < lables1.size(); i++) {  
      HashMap<String, String> map = new HashMap<String, String>();  
      map.put("col_1", lables1.get(i).toString());  
      map.put("col_2", lables2.get(i).toString()); 
      map.put("col_3", lables3.get(i).toString()); 
      fillMaps.add(map);  
    }  
    // With no congregations, the current version is saved as "newv" so the changelog will not
    // appear after setup, and the user is sent to Settings.
    if (fillMaps.size() == 0) {
			Editor editor = settings.edit();
			editor.putString("newv", app_ver);
			editor.commit();
			Intent myIntent = new Intent(getApplicationContext(), Settings.class);
			startActivity(myIntent);
			finish();
   }
   // With exactly one congregation and an empty password, the list is skipped and CSSMobile opens
   // directly. With one password-protected entry, the list is shown and the changelog check does
   // not run.
   if (lables1.size() == 1) {
    String congname =  lables1.get(0).toString();
    String password = lables2.get(0).toString();
    String language = lables3.get(0).toString();
    if (password.equals("")) {
     Editor editor = settings.edit();
			 editor.putString("congname", congname);
			 editor.putString("conglang", language);
			 editor.commit();
			 Intent myIntent = new Intent(getApplicationContext(), CSSMobile.class);
			 startActivity(myIntent);
			 finish();
    }
   } else {
    // Reached whenever the count is not one. The changelog is shown only when "newv" differs from
    // app_ver. The flag is saved only when Close is pressed, so a dismissed dialog comes back on
    // the next start.
    if (!settings.getString("newv", "").equals(app_ver)) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      LayoutInflater factory = LayoutInflater.from(getApplicationContext());
      builder.setTitle(R.string.changesversion);
      View view = factory.inflate(R.layout.webview, null);
      builder.setView(view).setNeutralButton(R.string.close,
              new DialogInterface.OnClickListener() {
                  public void onClick(
                    DialogInterface dialog, int id) {
                    SharedPreferences settings = getSharedPreferences("cssprefs", MODE_PRIVATE);
                    Editor editor = settings.edit();
                    editor.putString("newv", app_ver);
                    editor.commit();
        }
      });
      WebView wv = (WebView) view.findViewById(R.id.webview_dialog);
      wv.loadUrl("file:///android_asset/changelog.html");
      builder.create();
      builder.show();
    }
   }
   // Each map key in from feeds the view id at the same index in to. The click handler reads the
   // values back from these row views.
   SimpleAdapter adapter1 = new SimpleAdapter(this, fillMaps, R.layout.listview1, from, to);  
   congreg.setAdapter(adapter1);
   mySQLiteAdapter.close(); 
   congreg.setOnItemClickListener(new OnItemClickListener() {
    public void onItemClick(AdapterView<?> parent , View view, int position, long id) {
     // The field is cleared so text typed for an earlier row cannot match the new password.
     passfield.setText("");  
     TextView item1 = (TextView) view.findViewById(R.id.item1);
     final String congname = item1.getText().toString();
     TextView item2 = (TextView) view.findViewById(R.id.item2);
     final String password = item2.getText().toString();
     TextView item3 = (TextView) view.findViewById(R.id.item3);
     final String language = item3.getText().toString(); 
     if (password.length() != 0) { 
      Animation in = new AlphaAnimation(0.0f, 1.0f);
      in.setDuration(2000);
      // The fade-in runs only the first time the field is revealed. Later clicks just swap the
      // password being checked.
      if (backfield.getVisibility() == View.INVISIBLE) {
       passfield.startAnimation(in);
       backfield.startAnimation(in);
       backfield.setVisibility(View.VISIBLE);
       passfield.setVisibility(View.VISIBLE);
       passfield.requestFocus();
      }
     } else {
      Editor editor = settings.edit();
      editor.putString("congname", congname);
      editor.putString("conglang", language);
      editor.commit(); 
      Intent myIntent = new Intent(getApplicationContext(), CSSMobile.class);
      startActivity(myIntent);
      finish();
     }
     // Without this removal, each click would stack another watcher, and an earlier row's password
     // could still log in.
     passfield.removeTextChangedListener(passwatcher);
     passwatcher = new TextWatcher() {
      public void onTextChanged(CharSequence s, int start, int before, int count) { }
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      // The whole field is compared after every edit. For password "abc", typing "a" and "ab" does
      // nothing, and "abc" saves the row and opens CSSMobile.
      public void afterTextChanged(Editable s) {
       if (passfield.getText().toString().equals(password)) {
        Editor editor = settings.edit();
        editor.putString("congname", congname);
        editor.putString("conglang", language);
        editor.commit();
        Intent myIntent = new Intent(getApplicationContext(), CSSMobile.class);
        startActivity(myIntent);
        finish();
       }
      } 
     };
     passfield.addTextChangedListener(passwatcher);
    }
   });
   ImageButton shutdownButton = (ImageButton) findViewById(R.id.imageButton1);
   shutdownButton.setOnClickListener(new OnClickListener() {
    public void onClick(View v) {
     AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
     builder.setCancelable(false);
     builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {  
       try{
       // Runs "reboot -p" through su and blocks until it exits. A nonzero exit code or any
       // exception shows the R.string.root toast.
       Process proc = Runtime.getRuntime().exec(new String[]{"su", "-c", "reboot -p"});
           if (proc.waitFor() != 0) {
        	   Toast.makeText(getApplicationContext(), R.string.root, Toast.LENGTH_LONG).show();
           }
       } catch(Exception ex){
    	   Toast.makeText(getApplicationContext(), R.string.root, Toast.LENGTH_LONG).show();
       }
      }
     });
     builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) { }
     }); 
     builder.setTitle(R.string.shutdown);
     builder.setMessage(R.string.sureshutdown);
     AlertDialog dialog = builder.create();
     // Showing a dialog while the activity is finishing can fail because its window is going away,
     // so the dialog is skipped then.
     if (!isFinishing()) {
      dialog.show();
     }
    }
   });
   ImageButton aboutButton = (ImageButton) findViewById(R.id.aboutbt1);
   aboutButton.setOnClickListener(new OnClickListener() {
    public void onClick(View v) {
    	  showhelpmenu();
    	 }
   	});
	}
	/**
	 * Builds the about dialog from the help layout and sets the launcher icon into its image view.
	 * It is reached from the about button and the about menu item.
	 */
	public void showhelpmenu() {
	 final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
   LayoutInflater factory = LayoutInflater.from(getApplicationContext());
   final View view = factory.inflate(R.layout.help, null);
   builder.setView(view);
    builder.setCancelable(false);
    builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) { }
    });
    builder.setTitle(R.string.aboutcss);
    ImageView imageView = (ImageView) view.findViewById(R.id.image);
    imageView.setImageResource(R.drawable.ic_launcher);
    AlertDialog dialog = builder.create();
    if (!isFinishing()) {
     dialog.show();
    }   
	}
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Devices older than Eclair do not call onBackPressed for the back key, so it is routed
		// there by hand. The key is still passed on to super afterwards.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	} 
	
	/**
	 * Left empty so back cannot leave the login screen.
	 */
	@Override
  public void onBackPressed() {
		// Do nothing ;)
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		
			// Only the about item is handled here. Any other item returns false so default
			// handling can run.
			case R.id.action_about:
				showhelpmenu();
				return true;
			default:
				return false;
		}
	}

}
