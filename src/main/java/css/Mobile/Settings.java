/*
 * Runs the settings screen: preferences are stored in the private "cssprefs" file, congregation
 * rows (name, language, password) are kept through SQLiteAdapter and shown in a list, and bundled
 * cover images are copied to external storage. It also starts a two-stage media download.
 * GetServerFiles posts the chosen options and the language codes to a server and parses the XML
 * reply into doc. DownloadFile then fetches one src/title pair per run and starts the next run
 * from its onPostExecute. The two tasks share songnum, songcount, songurl, songtitle, langcodes,
 * the failure and cancel flags, and mProgressDialog, which GetServerFiles must create before the
 * first DownloadFile runs.
 */
package css.Mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Settings extends Activity {
	/**
	 * Base folder for everything written under css/; onCreate sets it to the external storage
	 * directory.
	 */
	File root_location = null;
	/**
	 * Created in GetServerFiles.onPostExecute just before the first DownloadFile starts;
	 * DownloadFile shows it, updates it and hides it.
	 */
	ProgressDialog mProgressDialog;
	/**
	 * Filled from the download dialog's checkboxes and sent as the "chorus" and "old" form values
	 * in GetServerFiles.
	 */
	public Boolean dochorus = false;
	public Boolean doold = false;
	/**
	 * Parsed server reply; its "src" and "title" elements are read as parallel lists indexed by
	 * songnum.
	 */
	public Document doc = null;
	/**
	 * Number of "src" elements in doc; the download chain stops once songnum reaches it.
	 */
	public int songcount = 0;
	/**
	 * Short language codes added by GetServerFiles for each matching congregation language;
	 * DownloadFile creates a piano and a chorus folder for each one and matches "_code_" inside
	 * song titles.
	 */
	ArrayList<String> langcodes = new ArrayList<String>();
	private SQLiteAdapter mySQLiteAdapter;
	/**
	 * Set by GetServerFiles.doInBackground when the HTTP request throws; onPostExecute shows a
	 * toast and clears it.
	 */
	public boolean throwerror = false;
	/**
	 * URL and title of the item being downloaded; GetServerFiles.onPostExecute and
	 * DownloadFile.onPostExecute overwrite them from doc before each DownloadFile run.
	 */
	String songurl = "http://media.example/music/iasn_E_001.mp3";
	String songtitle = "iasn_E_001";
	/**
	 * Position in doc of the next item. It is reset to 0, and each DownloadFile.onPreExecute
	 * increments it, so after the first item starts it is 1 and points at the second item.
	 */
	int songnum = 0;
	/**
	 * Set by a failed DownloadFile run, which makes onPostExecute stop the chain with an error
	 * dialog; reset before a new chain starts.
	 */
	boolean downloadfailed = false;
	/**
	 * Set by the progress dialog's cancel button; while it is true, DownloadFile.onPostExecute
	 * neither reports anything nor starts the next item.
	 */
	boolean downloadcancelled = false;
	/**
	 * Raw body of the last successful server reply; it stays null until a request succeeds.
	 */
	public String serverxml;
	/**
	 * True only when external storage is mounted read-only; other states, including not mounted,
	 * give false.
	 */
	private static boolean isExternalStorageReadOnly() {
	    String extStorageState = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
	        return true;
	    }
	    return false;
	}

	/**
	 * True only when the storage state is exactly MEDIA_MOUNTED, which means it can be both read
	 * and written.
	 */
	private static boolean isExternalStorageAvailable() {
	    String extStorageState = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
	        return true;
	    }
	    return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The same "cssprefs" file is read by downloadfiles for "songs_url" and by GetServerFiles.
		final SharedPreferences settings = getSharedPreferences("cssprefs", MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
        // location_path is overwritten on every start, so the read on the next line returns the
        // external storage path and its fallback does not come into play.
        editor.putString("location_path", Environment.getExternalStorageDirectory().getPath()); 
        editor.commit();
        root_location = new File(settings.getString("location_path", Environment.getExternalStorageDirectory().getPath()));
		// Window features must be requested before content is set; calling requestWindowFeature
		// after setContentView on the lines below throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
		                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_settings);
		
		//if file doesn't exist copy files
    	if(!new File(root_location + File.separator + "css" + File.separator + "covers" + File.separator + "cE.png").exists()){
//////////////////////Copia as capas da pasta ASSET para o diretorio css ////////////////////////
    		copyFolder("covers");
    	}
    	////////////////////////// Preenche os selects ////////////////////////
		Spinner spinner = (Spinner) findViewById(R.id.spinner1);
		// The language spinner's choice is not saved as a preference; it is only read when the add
		// button stores a new congregation.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.langu, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		Spinner spinner3 = (Spinner) findViewById(R.id.spinner);
		ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this, R.array.mic, android.R.layout.simple_spinner_item);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner3.setAdapter(adapter3);
		// The spinner position, not the item text, is stored, so "audio_input" follows the order
		// of entries in R.array.mic; the default is the first entry.
		spinner3.setSelection(settings.getInt("audio_input", 0));
		spinner3.setOnItemSelectedListener(new OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			   final SharedPreferences.Editor editor = settings.edit();
		       // Each selection is written at once with commit, a synchronous write.
		       editor.putInt("audio_input", pos); 
		       editor.commit();
		    }

		    public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		Spinner spinner4 = (Spinner) findViewById(R.id.spinner3);
		ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(this, R.array.volume, android.R.layout.simple_spinner_item);
		adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner4.setAdapter(adapter4);
		// "pre_volume" is also a position index, into R.array.volume, and defaults to the ninth
		// entry (index 8).
		spinner4.setSelection(settings.getInt("pre_volume", 8));
		spinner4.setOnItemSelectedListener(new OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			   final SharedPreferences.Editor editor = settings.edit();
		       editor.putInt("pre_volume", pos); 
		       editor.commit();
		    }

		    public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		final EditText pass1 = ( EditText ) findViewById(R.id.editText); 
		// The password shown here is saved only when the save button is pressed, not as it is
		// typed.
		pass1.setText(settings.getString("pass1", "1234"));
		final CheckBox adminpass = ( CheckBox ) findViewById(R.id.checkBox);
		// Unlike the password, the checkbox states are written to the preferences as soon as they
		// are toggled.
		adminpass.setChecked(settings.getBoolean("adminpass", false));
		adminpass.setOnCheckedChangeListener(new OnCheckedChangeListener() {  

		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
		    	final SharedPreferences.Editor editor = settings.edit();
		    	editor.putBoolean("adminpass", isChecked);
		    	editor.commit(); 
		    }  
		});
		
		final CheckBox lockscr = ( CheckBox ) findViewById(R.id.checkBox1);
		lockscr.setChecked(settings.getBoolean("lockmode", false));
		lockscr.setOnCheckedChangeListener(new OnCheckedChangeListener() {  

		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
		    	final SharedPreferences.Editor editor = settings.edit();
		    	editor.putBoolean("lockmode", isChecked);
		    	editor.commit(); 
		    	////////////////////////// Keep screen on ///////////////////////////
		    	if(settings.getBoolean("lockmode", false)){
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				else{
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
		    }  
		});
		// Applies the stored lockmode when the screen opens, so the window flag matches the
		// checkbox before any toggle.
		if(settings.getBoolean("lockmode", false)){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		final CheckBox autostart = ( CheckBox ) findViewById(R.id.checkBoxautostart);
		autostart.setChecked(settings.getBoolean("autostart", false));
		autostart.setOnCheckedChangeListener(new OnCheckedChangeListener() {  

		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
		    	final SharedPreferences.Editor editor = settings.edit();
		    	editor.putBoolean("autostart", isChecked);
		    	editor.commit();
		    }  
		});
		////////////////////////// Base de dados ////////////////////////
		final EditText CONGNAME = ( EditText ) findViewById(R.id.congnamefield);
		final EditText CONGPASS = ( EditText ) findViewById(R.id.congpassfield); 
		final Button addbt = (Button) findViewById(R.id.button1);
		
		addbt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A congregation name needs at least three characters. For example, "AB" only
				// shows the onecongreg message and nothing is stored.
				if(CONGNAME.getText().length() < 3){
					Toast.makeText(getApplicationContext(), R.string.onecongreg, Toast.LENGTH_LONG).show();
				}
				else{
					Toast.makeText(getApplicationContext(), R.string.longpress1, Toast.LENGTH_LONG).show();
					// The write connection is closed before a fresh adapter is opened for reading,
					// so the reload below sees the new row.
					mySQLiteAdapter = new SQLiteAdapter(getApplicationContext());
					mySQLiteAdapter.openToWrite();
			    	mySQLiteAdapter.insert(CONGNAME.getText().toString(), spinner.getSelectedItem().toString(),CONGPASS.getText().toString());
			    	mySQLiteAdapter.close();
			    	//////////////////////Cria a pasta da congregacao ////////////////////////
			    	File directory1 = new File(root_location + File.separator + "css" + File.separator + "recordings" + File.separator + CONGNAME.getText().toString());
			    	directory1.mkdirs();
			        ListView congreg2 = (ListView) findViewById(R.id.spinner2);
					mySQLiteAdapter = new SQLiteAdapter(getApplicationContext());
					mySQLiteAdapter.openToRead();
			    	// Names, passwords and languages come back as three separate lists and are
			    	// joined by position i. The loop length comes from the name list, so the three
			    	// queries must return rows in the same order.
			    	List<String> lables1 = mySQLiteAdapter.getCongName();
			    	List<String> lables2 = mySQLiteAdapter.getCongPass();
			    	List<String> lables3 = mySQLiteAdapter.getCongLang();
			    	mySQLiteAdapter.close();
					// Keys col_1..col_3 map to the TextViews item1..item3 of each row in the
					// listview2 layout.
					String[] from = { "col_1" , "col_2", "col_3"};
					int[] to = { R.id.item1 , R.id.item2, R.id.item3};
					List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < lables1.size(); i++) {
					    HashMap<String, String> map = new HashMap<String, String>();
					    map.put("col_1", lables1.get(i).toString());
					    map.put("col_2", lables2.get(i).toString());
					    map.put("col_3", lables3.get(i).toString());
					    fillMaps.add(map);
					}
					SimpleAdapter adapter2 = new SimpleAdapter(getApplicationContext(), fillMaps,
							R.layout.listview2, from, to);
					congreg2.setAdapter(adapter2);
				}
			}
	    });
		
		// Fills the list once at start-up, in the same way the add and delete handlers rebuild it.
		ListView congreg2 = (ListView) findViewById(R.id.spinner2);
		mySQLiteAdapter = new SQLiteAdapter(getApplicationContext());
		mySQLiteAdapter.openToRead();
    	List<String> lables1 = mySQLiteAdapter.getCongName();
    	List<String> lables2 = mySQLiteAdapter.getCongPass();
    	List<String> lables3 = mySQLiteAdapter.getCongLang();
    	mySQLiteAdapter.close();
		String[] from = { "col_1" , "col_2", "col_3"};
		int[] to = { R.id.item1 , R.id.item2, R.id.item3};
		List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < lables1.size(); i++) {
		    HashMap<String, String> map = new HashMap<String, String>();
		    map.put("col_1", lables1.get(i).toString());
		    map.put("col_2", lables2.get(i).toString());
		    map.put("col_3", lables3.get(i).toString());
		    fillMaps.add(map);
		}
    	SimpleAdapter adapter2 = new SimpleAdapter(this, fillMaps,
				R.layout.listview2, from, to);
		congreg2.setAdapter(adapter2);
		// A long press deletes by the name shown in the row's item1 view, then rebuilds the list
		// from the database. Returning false leaves the long press unconsumed. The recordings
		// folder is left in place.
		congreg2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					String congname = ((TextView) arg1.findViewById(R.id.item1)).getText().toString();
					Toast.makeText(getApplicationContext(), R.string.deleteds, Toast.LENGTH_SHORT).show();
					mySQLiteAdapter = new SQLiteAdapter(getApplicationContext());
			    	mySQLiteAdapter.openToWrite();
			    	mySQLiteAdapter.deleteTitle(congname);
			    	mySQLiteAdapter.close();
			    	mySQLiteAdapter = new SQLiteAdapter(getApplicationContext());
					mySQLiteAdapter.openToRead();
			    	List<String> lables1 = mySQLiteAdapter.getCongName();
			    	List<String> lables2 = mySQLiteAdapter.getCongPass();
			    	List<String> lables3 = mySQLiteAdapter.getCongLang();
			    	mySQLiteAdapter.close();
			    	String[] from = { "col_1" , "col_2", "col_3"};
					int[] to = { R.id.item1 , R.id.item2, R.id.item3};
					List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < lables1.size(); i++) {
					    HashMap<String, String> map = new HashMap<String, String>();
					    map.put("col_1", lables1.get(i).toString());
					    map.put("col_2", lables2.get(i).toString());
					    map.put("col_3", lables3.get(i).toString());
					    fillMaps.add(map);
					}
					SimpleAdapter adapter3 = new SimpleAdapter(getApplicationContext(), fillMaps,
							R.layout.listview2, from, to);
					congreg2.setAdapter(adapter3);
					return false;
				}       
		    });	 
		////////////////////////// Desliga o tablet ///////////////////////////
		ImageButton shutdownButton = (ImageButton) findViewById(R.id.imageButton1); 
		shutdownButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Confirmation before power-off. "Yes" runs "reboot -p" through su; a non-zero
				// exit code or any exception, such as a missing su binary, shows the root message
				// instead.
				AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
						    Process proc = Runtime.getRuntime().exec(new String[] { "su", "-c", "reboot -p" });
						    if (proc.waitFor() != 0) {
						    	Toast.makeText(getApplicationContext(), R.string.root, Toast.LENGTH_LONG).show();
						    }
						}catch (Exception e) {
							Toast.makeText(getApplicationContext(), R.string.root, Toast.LENGTH_LONG).show();
						}
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {}
			       });
				builder.setTitle(R.string.shutdown);
				builder.setMessage(R.string.sureshutdown);
				AlertDialog dialog = builder.create();
				// Showing a dialog while the activity is finishing would fail for lack of a valid
				// window, so every dialog in this class is guarded this way.
				if(!isFinishing()){
			    dialog.show();
				}
			}
		});  
		ImageButton aboutButton = (ImageButton) findViewById(R.id.ImageButton01); 
		aboutButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showhelpmenu();
			}
		});
		Button savebt = (Button) findViewById(R.id.button2);
		// Saves the admin password, then checks that at least one congregation exists before
		// offering the media download.
		savebt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("pass1", pass1.getText().toString()); 
		        editor.commit();
		        
				////////////////////////// Opção para download de MP3 ////////////////////////
		    	ListView view = (ListView) findViewById(R.id.listview1);
				mySQLiteAdapter = new SQLiteAdapter(getApplicationContext());
				mySQLiteAdapter.openToRead();
		    	List<String> lables1 = mySQLiteAdapter.getCongName();
		    	List<String> lables2 = mySQLiteAdapter.getCongPass();
		    	List<String> lables3 = mySQLiteAdapter.getCongLang();
		    	mySQLiteAdapter.close();
				List<HashMap<String, String>> fillMaps1 = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < lables1.size(); i++) {
				    HashMap<String, String> map = new HashMap<String, String>();
				    map.put("col_1", lables1.get(i).toString());
				    map.put("col_2", lables2.get(i).toString());
				    map.put("col_3", lables3.get(i).toString());
				    fillMaps1.add(map);
				}
				// The row maps are built only so that their count can be checked: zero rows shows
				// the onecongreg error instead of the download dialogs.
				if(fillMaps1.size() !=0){
					////////////////////////// Download File //////////////////////////
			    	downloadfiles();
					
					// The options message is created and shown after downloadfiles has shown its
					// dialog, so both dialogs are open together.
					AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);  
					builder.setCancelable(false);
					builder.setMessage(R.string.options);
					builder.setNeutralButton(R.string.ok,new DialogInterface.OnClickListener() {   
			            public void onClick(DialogInterface dialog, int whichButton) {}  
			        });  
					AlertDialog dialog = builder.create();
					if(!isFinishing()){
					    dialog.show();
					    }
					}
					else{
						AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);  
						builder.setCancelable(false);
						builder.setNeutralButton(R.string.ok,new DialogInterface.OnClickListener() {   
			            public void onClick(DialogInterface dialog, int whichButton) {}  
			        });  
						builder.setTitle(R.string.error);
						builder.setMessage(R.string.onecongreg);
						AlertDialog dialog = builder.create();
						if(!isFinishing()){
					    dialog.show();
						}
					}
				}
	    });
	}
	
	/**
	 * Asks whether to download media now or later. "Later" opens MainActivity and closes this
	 * screen. "Now" copies the two checkbox states into dochorus and doold and starts
	 * GetServerFiles with the "songs_url" preference or its built-in default address.
	 */
	public void downloadfiles(){  
  	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
  	  builder.setCancelable(false);
  	  LayoutInflater factory = LayoutInflater.from(getApplicationContext());
  	  View downloaddialog = factory.inflate(R.layout.download1, null);
  	  builder.setView(downloaddialog);
  	  builder.setNegativeButton(R.string.laterdownload, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
        	  Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
  	    	  startActivity(myIntent);
              finish();
          }
      });
  	  builder.setPositiveButton(R.string.nowdownload, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// The checkboxes are read again at click time, so the values sent are the ones the
            	// user left ticked, not the layout defaults read below.
            	CheckBox choru = (CheckBox) downloaddialog.findViewById(R.id.CheckBox01);
    			dochorus = choru.isChecked();
    			CheckBox old = (CheckBox) downloaddialog.findViewById(R.id.CheckBox02);
    			doold = old.isChecked();
            	GetServerFiles getServerFiles = new GetServerFiles();
    			getServerFiles.execute(getSharedPreferences("cssprefs", MODE_PRIVATE).getString("songs_url", "http://songs.example/sxml.php"));
            	
            }
        });
  	  builder.setTitle(R.string.downloadmedia);
  	  // Returning true consumes every key, including back, so the dialog can only be left through
  	  // its two buttons.
  	  builder.setOnKeyListener(new DialogInterface.OnKeyListener() {  
	          @Override  
	          public boolean onKey(DialogInterface arg0, int keyCode,  
	                  KeyEvent event) {                
	              return true;  
	          }  
	      });
  	  // Gives dochorus and doold the layout's initial checkbox states before the dialog opens.
  	  CheckBox choru = (CheckBox) downloaddialog.findViewById(R.id.CheckBox01);
		dochorus = choru.isChecked();
		CheckBox old = (CheckBox) downloaddialog.findViewById(R.id.CheckBox02);
		doold = old.isChecked();
  	  AlertDialog dialog = builder.create();
		builder.setCancelable(false);
		if(!isFinishing()){
			dialog.show();
		}
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
				&& (keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		return;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.noconf, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int option = item.getItemId();
		boolean actionRecognized = false;
		switch(option){
	    case R.id.action_settings: {
	    	actionRecognized = true;
			break;
	    }
	    case R.id.action_about: {

			showhelpmenu();

			actionRecognized = true;
			break;
	    	}
	    }
		return actionRecognized;
	}
	  		   
	/**
	 * Shows the help layout in a dialog, with the launcher icon placed in its R.id.image view and
	 * only a close button.
	 */
	public void showhelpmenu(){
	AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);  
	builder.setCancelable(false);
	LayoutInflater factory = LayoutInflater.from(getApplicationContext());  
	final View about_help = factory.inflate(R.layout.help, null); 
	builder.setView(about_help); 
	builder.setNeutralButton(R.string.close,new DialogInterface.OnClickListener() {   
		public void onClick(DialogInterface dialog, int whichButton) {}  
		});  
	builder.setTitle(R.string.aboutcss);
	ImageView myImage = (ImageView) about_help.findViewById(R.id.image);
	myImage.setImageResource(R.drawable.ic_launcher);
	AlertDialog dialog = builder.create();
	if(!isFinishing()){
	dialog.show();
	}
	}
	////////////////////////// Copia arquivos para SD ///////////////////////////
	private void copyFolder(String folder) {
		AssetManager assetManager = getAssets();
		String[] files = null;
		Boolean copyfailed = false;
		try {
			files = assetManager.list(folder);
		} catch (IOException e) {
			Log.e("ERROR", "Failed to get asset file list.", e);
			Toast.makeText(getApplicationContext(), getString(R.string.errorcopy), Toast.LENGTH_LONG).show();
			copyfailed = true;
		}
		// files stays null only when the listing threw. An empty folder gives an empty array, and
		// the loop then does nothing.
		if (files == null) {
			return;
		}
		for(String filename : files) {
			if (!copyfailed) {
				// The folder is checked on each pass, but mkdirs only runs while it does not
				// exist.
				File folder1 = new File(root_location + File.separator + "css" + File.separator + folder);
				if (!folder1.exists()) {
					folder1.mkdirs();
				}
				InputStream in = null;
				OutputStream out = null;
				try {
					in = assetManager.open(folder + File.separator + filename);
					out = new FileOutputStream(root_location + File.separator + "css" + File.separator + folder + File.separator + filename);
					copyFile(in, out);
					in.close();
					out.flush();
					out.close();
					in = null;
					out = null;
				} catch (IOException e) {
					// Streams are closed quietly here because the close calls in the try block
					// were skipped by the exception.
					Log.e("ERROR", "Failed to copy asset file: " + filename, e);
					copyfailed = true;
					try {
						if (in != null) in.close();
						if (out != null) out.close();
					} catch (IOException e1) {
					}
				}  
			}
		}       
	}
	/**
	 * Copies in 1024-byte chunks until read returns -1. A 2500-byte file is written as 1024 + 1024
	 * + 452 bytes. The caller owns both streams and closes them.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
	/**
	 * Builds base/name and compares canonical paths; the target must lie strictly inside base, or
	 * an IOException is thrown. With base .../css/music/old, "../a.mp3" resolves to
	 * .../css/music/a.mp3 and is rejected. "." resolves to base itself, which lacks the trailing
	 * separator, and is rejected too.
	 */
	private static File fileInside(File base, String name) throws IOException {
		File target = new File(base, name);
		String basePath = base.getCanonicalPath();
		if (!target.getCanonicalPath().startsWith(basePath + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}
	//////////////// Download do site //////////////
	private class DownloadFile extends AsyncTask<String, Integer, String> {
	    /**
	     * One run downloads one item, songurl, into a folder chosen from songtitle; onPostExecute
	     * then starts a new task for the next item. The first connection only supplies the content
	     * length, and url.openStream opens the stream that is actually read. Existing files are
	     * skipped, so a rerun resumes where an earlier one stopped.
	     */
	    @Override
	    protected String doInBackground(String... sUrl) {
	        InputStream input = null;
	        OutputStream output = null;
	        try {
	            URL url = new URL(sUrl[0]);
	            URLConnection connection = url.openConnection();
	            connection.connect();
	            int fileLength = connection.getContentLength();
	            // All language folders and the old folder are created on each run; mkdirs leaves
	            // existing ones alone.
	            File directory3 = new File(root_location + File.separator + "css" + File.separator + "music" + File.separator + "old");
		    	directory3.mkdirs();
	            for (int i = 0; i < langcodes.size(); i ++) {
	            /////// caminho para Piano ////////
	            File directory1 = new File(root_location + File.separator + "css" + File.separator + "music" + File.separator + "piano" + File.separator + langcodes.get(i));
		    		directory1.mkdirs();
	            
	            /////// caminho para Coro ////////
	            	File directory2 = new File(root_location + File.separator + "css" + File.separator + "music" + File.separator + "chorus" + File.separator + langcodes.get(i));
	            	directory2.mkdirs();
	            }
	            // Piano titles are placed by the language code between underscores. For example,
	            // "iasn_E_001" contains "_E_", so with E in langcodes it is saved as
	            // css/music/piano/E/iasn_E_001. The first matching code wins because of the break.
	            if (songtitle.contains("iasn_") || songtitle.contains("snnw_") || songtitle.contains("snm_") || songtitle.contains("sn_")) {
	            
		            for (int i = 0; i < langcodes.size(); i ++) {
		            	if (songtitle.contains("_"+ langcodes.get(i) + "_")){
		            		File target = fileInside(new File(root_location + "/css/music/piano/" + langcodes.get(i)), songtitle);
		            		// An existing target ends this run early without touching
		            		// downloadfailed, so onPostExecute moves on to the next item as if the
		            		// download had succeeded.
		            		if(target.exists()) {
			            		return null;
			            	}
			            	// download the file
			    	        input = new BufferedInputStream(url.openStream());
			    	        output = new FileOutputStream(target);
			    	        break;
		            	}
		            }
	            }
	            // Titles containing "iasnv" use the same language matching but go under
	            // css/music/chorus/<code>.
	            if (songtitle.contains("iasnv")) {
	            for (int i = 0; i < langcodes.size(); i ++) {
	            	if (songtitle.contains("_"+ langcodes.get(i) + "_")){
	            		File target = fileInside(new File(root_location + "/css/music/chorus/" + langcodes.get(i)), songtitle);
	            		if(target.exists()) {
	                		return null;
	                	}
		            	// download the file
		    	        input = new BufferedInputStream(url.openStream());
		    	        output = new FileOutputStream(target);
		    	        break;
	            	}
	            }
	            }
	            // "iam" titles are not sorted by language; they all go to css/music/old.
	            if (songtitle.contains("iam")) {
	            	File target = fileInside(new File(root_location + "/css/music/old"), songtitle);
	            	if(target.exists()) {
	            		return null;
	            	}
	            	// download the file
	    	        input = new BufferedInputStream(url.openStream());
	    	        output = new FileOutputStream(target);
	            }
	            byte data[] = new byte[1024];
	            long total = 0;
	            int count;
	            // Progress is the percentage of bytes read against the reported length. With a
	            // length of 200000, after 50000 bytes it publishes 50000*100/200000 = 25. total is
	            // a long, so the multiplication does not overflow for large files.
	            while ((count = input.read(data)) != -1) {
	                total += count;
	                // publishing the progress....
	                publishProgress((int) (total * 100 / fileLength));
	                output.write(data, 0, count);
	            }
	            output.flush();
	            output.close();
	            input.close();
	        } catch (Exception e) {
	        	// Any exception, network or file, marks the run as failed; onPostExecute then
	        	// shows downloader1 and starts no further items.
	        	downloadfailed = true;
	        	try {
	        		if (output != null) output.close();
	        		if (input != null) input.close();
	        	} catch (IOException e1) {
	        	}
	        }
	        return null;
	    }
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        if(!isFinishing()){
	        mProgressDialog.show();
	        songnum = songnum + 1;
	        }
	    }
	     
	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);
	        // The horizontal dialog's maximum is set to 100 in GetServerFiles, so the published
	        // percentages fill it exactly.
	        mProgressDialog.setProgress(progress[0]);
	    }
	     
	    @Override
	    protected void onPostExecute(String result) {
	    	if(!downloadcancelled){
	        if(downloadfailed){
	        	AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);  
				builder.setCancelable(false);
				builder.setMessage(R.string.downloader1);
				builder.setNeutralButton(R.string.ok, null);  
				AlertDialog dialog = builder.create();
				if(!isFinishing()){
			    dialog.show();
				}
				mProgressDialog.hide();
	        }
	        else{
	        	downloadfailed = false;
	        	if(songnum < songcount){
	        	try {
						// A missing src element at this index throws; that case shows the error
						// dialog and returns before any further task starts.
						songurl = doc.getElementsByTagName("src").item(songnum).getTextContent();
					} catch (Exception e) {
						AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);  
						builder.setCancelable(false);
						builder.setMessage(R.string.downloader1);
						builder.setNeutralButton(R.string.ok, null);  
						AlertDialog dialog = builder.create();
						if(!isFinishing()){
					    dialog.show();
						}
						mProgressDialog.hide();
					    return;
					}
	        	songtitle = doc.getElementsByTagName("title").item(songnum).getTextContent();
	            // The counter shows songnum + 1 because songnum is zero-based here while the
	            // display starts at 1.
	            mProgressDialog.setMessage(songtitle + " (" + (songnum + 1) + "/" + String.format("%d", doc.getElementsByTagName("src").getLength()) +")");
	            DownloadFile downloadFile = new DownloadFile();
				downloadFile.execute(songurl);
	            }
	            else{
	            // All items done: hide the progress dialog, post a completion notification that
	            // opens MainActivity, and show a dialog whose Ok button clears this app's
	            // notifications, opens MainActivity and closes this screen.
	            mProgressDialog.hide();
	            String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) Settings.this.getSystemService(ns);
				int icon = R.drawable.ic_launcher;
				CharSequence tickerText = getString(R.string.done);
				long when = System.currentTimeMillis();

				Notification notification = new Notification(icon, tickerText, when);
				Context context = getApplicationContext();
				CharSequence contentTitle = "CSS Mobile";
				CharSequence contentText = getString(R.string.downloadsuc);
				Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				// A fixed id means a later completion replaces the earlier notification instead of
				// adding another.
				final int HELLO_ID = 1;
				mNotificationManager.notify(HELLO_ID, notification);
				AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);  
				builder.setMessage(R.string.downloadsuc);
				builder.setCancelable(false);
				builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {   
		            public void onClick(DialogInterface dialog, int whichButton) {  
		            	mNotificationManager.cancelAll();
		            	Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
		            	startActivity(myIntent);
		                finish();
		            }  
		        });  
				builder.setTitle(R.string.download);
				AlertDialog dialog = builder.create();
				if(!isFinishing()){
			    dialog.show();
				}
	            }
	        }
	    }
	    }
	}
	
	/**
	 * Fetches the item list for the download. doInBackground sends options and language codes as a
	 * form POST and stores the reply in serverxml. onPostExecute parses it into doc, sets up the
	 * shared counters and the progress dialog, and starts the first DownloadFile.
	 */
	public class GetServerFiles extends AsyncTask<String, Integer, String> {
		
		@Override
		public String doInBackground(String... sUrl) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(sUrl[0]);
			SQLiteAdapter mySQLiteAdapter = new SQLiteAdapter(getApplicationContext());
			mySQLiteAdapter.openToRead();
	    	List<String> lables3 = mySQLiteAdapter.getCongLang();
	    	mySQLiteAdapter.close();
	    	// Cleared before each request so that only this request's failure shows the error
	    	// toast.
	    	throwerror = false;
			try {
	        // Add your data
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("piano", "true"));
	        nameValuePairs.add(new BasicNameValuePair("old", doold.toString()));
	        nameValuePairs.add(new BasicNameValuePair("chorus", dochorus.toString()));
	        for(int i = 0; i< lables3.size(); i++){
        // Matching uses contains on the stored spinner text, and each language has its own fixed
        // parameter name (English is lang2, Português is lang1). A label that matches no name adds
        // nothing.
        if (lables3.get(i).contains("English")) {
	nameValuePairs.add(new BasicNameValuePair("lang2", "E"));
	langcodes.add("E");
	
}
if (lables3.get(i).contains("Português")) {
	nameValuePairs.add(new BasicNameValuePair("lang1", "T"));
	langcodes.add("T");
}
if (lables3.get(i).contains("Español")) {
	nameValuePairs.add(new BasicNameValuePair("lang3", "S"));
	langcodes.add("S");
}
if (lables3.get(i).contains("Française")) {
	nameValuePairs.add(new BasicNameValuePair("lang4", "F"));
	langcodes.add("F");
}
if (lables3.get(i).contains("Deutsch")) {
	nameValuePairs.add(new BasicNameValuePair("lang5", "X"));
	langcodes.add("X");
}
if (lables3.get(i).contains("P\u0443\u0441\u0441\u043a\u0438\u0439")) {
	nameValuePairs.add(new BasicNameValuePair("lang6", "U"));
	langcodes.add("U");
}
if (lables3.get(i).contains("\u03b5\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ae")) {
	nameValuePairs.add(new BasicNameValuePair("lang7", "G"));
	langcodes.add("G");
}
if (lables3.get(i).contains("Dutch")) {
	nameValuePairs.add(new BasicNameValuePair("lang8", "O"));
	langcodes.add("O");
}
if (lables3.get(i).contains("Italiano")) {
	nameValuePairs.add(new BasicNameValuePair("lang9", "I"));
	langcodes.add("I");
}
if (lables3.get(i).contains("Svenska")) {
	nameValuePairs.add(new BasicNameValuePair("lang10", "Z"));
	langcodes.add("Z");
}
if (lables3.get(i).contains("Magyar")) {
	nameValuePairs.add(new BasicNameValuePair("lang11", "H"));
	langcodes.add("H");
}
if (lables3.get(i).contains("Norsk")) {
	nameValuePairs.add(new BasicNameValuePair("lang12", "N"));
	langcodes.add("N");
}
if (lables3.get(i).contains("Tagalog")) {
	nameValuePairs.add(new BasicNameValuePair("lang13", "TG"));
	langcodes.add("TG");
}
if (lables3.get(i).contains("Polski")) {
	nameValuePairs.add(new BasicNameValuePair("lang14", "P"));
	langcodes.add("P");
}
if (lables3.get(i).contains("Ewe")) {
	nameValuePairs.add(new BasicNameValuePair("lang15", "EW"));
	langcodes.add("EW");
}
	    }
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        HttpResponse response = httpclient.execute(httppost);
		        HttpEntity r_entity = response.getEntity();
		        String content=EntityUtils.toString(r_entity);
		        // Stored in the field because onPostExecute reads it from there; the task's result
		        // value is always null.
		        serverxml = content;
		    } catch (ClientProtocolException e) {
		    	// Both failures leave serverxml as it was, null or the body of an earlier
		    	// successful reply.
		    	throwerror = true;
		    } catch (IOException e) {
		    	throwerror = true;
		    }
			return null;
		}
		
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        Toast.makeText(getApplicationContext(), R.string.pleasewait, Toast.LENGTH_LONG).show();
	    }
	     
	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);
	    }
	     
	    @Override
	    protected void onPostExecute(String result) {
	    	if(throwerror){
				Toast.makeText(getApplicationContext(), R.string.errorinter, Toast.LENGTH_LONG).show();
				throwerror = false;  
	    	}
	        String xml = serverxml;
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        // Refuse DOCTYPE declarations where the parser supports it, so no external entities get resolved
	        try {
	        	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        } catch (ParserConfigurationException e) {
	        	// When the feature is unsupported, parsing still goes ahead; only a warning is
	        	// logged.
	        	Log.w("Settings", "Parser does not support disallowing DOCTYPE", e);
	        }
			if (xml != null) {
				DocumentBuilder db;
				try {
					db = dbf.newDocumentBuilder();
					InputSource is = new InputSource();
					// The reply is already a String, so it is handed to the parser as characters
					// through a StringReader.
					is.setCharacterStream(new StringReader(xml));
					try {
						doc = db.parse(is);
						
						// Clearing the cancel flag is needed, or a chain cancelled earlier would
						// stop this new chain's onPostExecute from continuing.
						downloadcancelled = false;
		        	songnum = 0;    
		        	try {
		        	// With no first src element, item(0) is null and the call throws; the method
		        	// returns before the progress dialog is created, so nothing is downloaded.
		        	songurl = doc.getElementsByTagName("src").item(songnum).getTextContent();
		        	}
		        	catch (Exception e) {
		        		Toast.makeText(getApplicationContext(), R.string.errorinter, Toast.LENGTH_LONG).show();
		        		return;
		        	}
		        	try {
		        	// A title failure only shows a toast, so the previous songtitle stays in use.
		        	songtitle = doc.getElementsByTagName("title").item(songnum).getTextContent();
		        	}
		        	catch (Exception e) {
		        		Toast.makeText(getApplicationContext(), R.string.errorinter, Toast.LENGTH_LONG).show();
		        	}
		        	try {
		        	songcount = doc.getElementsByTagName("src").getLength();
		        	}
		        	catch (Exception e) {
		        		Toast.makeText(getApplicationContext(), R.string.errorinter, Toast.LENGTH_LONG).show();
		        	}
		        	// The dialog is built before DownloadFile runs, because its onPreExecute shows
		        	// it. setCancelable(false) and the key listener returning true leave the
		        	// cancel button as the only way out.
		        	mProgressDialog = new ProgressDialog(Settings.this);
		    		mProgressDialog.setMessage(songtitle + " (1/" + String.format("%d", doc.getElementsByTagName("src").getLength()) + ")");
		    		mProgressDialog.setTitle(R.string.downloading);
		    		mProgressDialog.setIndeterminate(false);
		    		mProgressDialog.setMax(100);
		    		mProgressDialog.setCancelable(false);
		    		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		    				mProgressDialog.dismiss();
		    				mProgressDialog.cancel();
		    				// Cancelling does not stop the task that is already running. It
		    				// finishes its file, and the flag then stops its onPostExecute from
		    				// starting the next item.
		    				downloadcancelled = true;
		    				Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);     
			        	  	startActivity(myIntent);
		    			}
		    		});
		    		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {  
		  		          @Override  
		  		          public boolean onKey(DialogInterface arg0, int keyCode,  
		  		                  KeyEvent event) {                
		  		              return true;  
		  		          }  
		  		      });  
		    		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    		// Cleared so that a failure left from an earlier chain does not end this one
		    		// after its first item.
		    		downloadfailed = false;
		    		DownloadFile downloadFile = new DownloadFile();
		    		downloadFile.execute(songurl);
		    		// Both toasts are queued and shown one after the other while the first item
		    		// downloads.
		    		Toast.makeText(getApplicationContext(), R.string.alert12, Toast.LENGTH_LONG).show();
		    		Toast.makeText(getApplicationContext(), R.string.alert13, Toast.LENGTH_LONG).show();
					} catch (SAXException e) {
						// handle SAXException
						Toast.makeText(getApplicationContext(), R.string.errorserver, Toast.LENGTH_LONG).show();
					} catch (IOException e) {
						// handle IOException
						Toast.makeText(getApplicationContext(), R.string.errordata, Toast.LENGTH_LONG).show();
					} 
				} catch (ParserConfigurationException e1) {
					// handle ParserConfigurationException
					Toast.makeText(getApplicationContext(), R.string.errorinter, Toast.LENGTH_LONG).show();
				}
			}
			else{
				Toast.makeText(getApplicationContext(), R.string.errordata, Toast.LENGTH_LONG).show();
			}
	    }
	}
}
