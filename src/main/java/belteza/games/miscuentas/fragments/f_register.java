/*
 * Registers a new account. The button checks that both fields are non-empty and that the policy
 * box is ticked, then shows a progress dialog and starts RequestPostTask. The task posts user and
 * mail Base64-encoded with act=reg. onPostExecute reads the JSON array reply, and on OK shows the
 * returned username and password in a toast before calling LoginActivity.changeFragment(0). FAIL
 * shows the server's errorMsg, while malformed or other replies only dismiss the dialog.
 */
package belteza.games.miscuentas.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import belteza.games.miscuentas.LoginActivity;
import belteza.games.miscuentas.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class f_register extends Fragment {
	private static final String ARG_SECTION_NUMBER = "section_number";
	
	ProgressDialog dialog;

	Button mButton;
	/**
	 * etMail is bound to the et_reg_pwd view, so mail is read from that field.
	 */
	EditText etUser;
	EditText etMail;
	
	CheckBox checkBoxPolitica;
	private Boolean acepto_priv;
	private String user;
	private String mail;

	public static f_register newInstance(int sectionNumber) {
		f_register fragment = new f_register();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_register, container,
				false);
		
		etUser = (EditText) rootView.findViewById(R.id.et_reg_user);
		etMail = (EditText) rootView.findViewById(R.id.et_reg_pwd);
		mButton = (Button) rootView.findViewById(R.id.b_register);
		checkBoxPolitica = (CheckBox) rootView.findViewById(R.id.checkbox_politica);
		
		mButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				// user and mail are captured here on the UI thread, and doInBackground reads them
				// later.
				user = etUser.getText().toString();
				mail = etMail.getText().toString();
				// Only emptiness is checked, so whitespace-only text passes. This check runs
				// before the policy check, so an empty field is reported first.
				if (user.length()<1 || mail.length()<1){//TODO comprovació de validesa de email
					Toast.makeText(getActivity(), "Rellena todos los campos", Toast.LENGTH_LONG).show();
				}else{
					// The box state is read at click time. The dialog and the task start only when
					// both checks pass.
					if(!checkBoxPolitica.isChecked()){
						Toast.makeText(getActivity(), "Acepta la politica de privacidad", Toast.LENGTH_LONG).show();
					}else{
						mostraProgress();
						new RequestPostTask().execute("http://www.games.example/dev/api/api.php");
						Log.d("MC", "click register!");
					}
				}
			}
		});
		
		// The box starts checked on every view creation. The listener is attached afterwards, so
		// this setChecked call does not fire it.
		checkBoxPolitica.setChecked(true);
		acepto_priv=true;
		checkBoxPolitica.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		    @Override
		    public void onCheckedChanged(CompoundButton buttonView,
		            boolean isChecked) {
		    	Log.d("MC","isChecked: "+isChecked);
		    	if(isChecked){
		    		acepto_priv=true;
		    	}else{
		    		acepto_priv=false;
		    	}
		    }
		});

		return rootView;
	}
	
	protected void amagaProgress() {
        dialog.dismiss();
	}

	protected void mostraProgress() {
        dialog = ProgressDialog.show(getActivity(), "Loading...","Please wait...", true);
	}

	private class RequestPostTask extends AsyncTask<String, String, String>{

				@Override
				protected String doInBackground(String... uri) {
					
					byte[] data=null;
					try {
						// UTF-8 is always available, so data is non-null here.
						data = user.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					};
					// DEFAULT flags end each encoded value with a line terminator. For example,
					// the user ab becomes YWI= followed by a newline.
					String base64user = Base64.encodeToString(data, Base64.DEFAULT);
					
					data = null;
					try {
						data = mail.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					};
					String base64email = Base64.encodeToString(data, Base64.DEFAULT);
					
		            HttpClient httpclient = new DefaultHttpClient();
		            HttpPost httppost = new HttpPost(uri[0]);
		            String responseString = null;
		            try {
						Log.d("MC","comenca doinback"+uri[0]);
		                // Add your data
		               List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		                nameValuePairs.add(new BasicNameValuePair("u", base64user));
		                nameValuePairs.add(new BasicNameValuePair("m", base64email));
		                // The request goes to the same endpoint as sign-in, but the fields differ:
		                // u, m and act=reg instead of e, p and act=lin.
		                nameValuePairs.add(new BasicNameValuePair("act", "reg"));
		                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		                
		                // Execute HTTP Post Request
		                	HttpResponse response = httpclient.execute(httppost);
		                	
		                	StatusLine statusLine = response.getStatusLine();
		                	// Non-200 replies close the entity stream and throw, so they share the
		                	// IOException path and leave responseString null.
		                	if(statusLine.getStatusCode() == HttpStatus.SC_OK){
		                			Log.d("MC","status OK");
		                			ByteArrayOutputStream out = new ByteArrayOutputStream();
		                			response.getEntity().writeTo(out);
		                			out.close();
		                			responseString = out.toString();
		                	} else{
		                			//Closes the connection.
		                			Log.d("MC","status failll");
		                			response.getEntity().getContent().close();
		                			throw new IOException(statusLine.getReasonPhrase());
		                		}
		                	
		                	} catch (ClientProtocolException e) {
		                		amagaProgress();
		                		Log.d("MC","error protocol "+e.getMessage());
								} catch (IOException e) {
									
									amagaProgress();
									Log.d("MC","error ioe "+e.getMessage());
								}
		                // This runs after success and after caught failures alike. A null return
		                // is reported in onPostExecute as no connection.
		                httpclient.getConnectionManager().shutdown();
		                return responseString;
				}
				@Override
		        protected void onPostExecute(String result) {
		            super.onPostExecute(result);
		            if (getActivity() == null) return; // left before the answer
		            if (result==null){
		            	amagaProgress();
		            	Toast.makeText(getActivity(), "Error. Sin Conexion.", Toast.LENGTH_LONG).show();
		            	return;
		            }
					// The response carries the generated password, so it is not logged
					Log.d("MC","post execute");
		                
		            try {
		            	Log.d("MC","1");
		            	// A body that is not a JSON array throws JSONException, and the catch only
		            	// hides the dialog.
		            	JSONArray jArray = new JSONArray(result);
		                 String status = "";
		                 String errorMsg = "";
		                 String username = "";
		                 String pwd = "";
		                 
		                 Log.d("MC","2");
		                 // Only the last object's values survive the loop. An empty array leaves
		                 // status empty, so neither FAIL nor OK matches and the dialog is just
		                 // hidden.
		                 for(int i = 0; i < jArray.length(); i++){
		                 JSONObject jObject = jArray.getJSONObject(i);

		                     // The value is discarded, but the key must be present. A missing
		                     // succesMsg, status, errorMsg, username or pass throws JSONException.
		                     jObject.getString("succesMsg");
		                	 
		                     status = jObject.getString("status");
		                     errorMsg = jObject.getString("errorMsg");
		                     username = jObject.getString("username");
		                     pwd = jObject.getString("pass");
		                    
		                     Log.d("MC","3");
		                 }
		                 if (status.equals("FAIL")){
		                	 Log.d("MC","41");
		                	amagaProgress();
		                    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
		                    Log.d("MC","42");
		                 }else if (status.equals("OK")){
		                	 
		                	 Log.d("MC","51");
	                         
		                	 Log.d("MC","user: "+username);
		                	 Log.d("MC","pwd received");
		                  //TODO guardar a preferences!
		                  
		                  Log.d("MC","555");
		                  amagaProgress();
		                  // The generated password is shown on screen together with the username.
		                  // This method does not store either value.
		                  Toast.makeText(getActivity(),  "Usuario Registrado!" +
		                  		"\r\n\r\n"+
		                  		"Tu usuario es:"+username+
		                  		"\r\n"+
		                  		"Tu contraseña es:"+pwd    
		                  		, Toast.LENGTH_LONG).show();
		                  // This is reached only on OK, after the dialog is dismissed and the
		                  // toast is queued.
		                  LoginActivity.changeFragment(0);
		                 }
		                 else{
		                	  amagaProgress();
		                 }
		            } catch (JSONException e) {
		            	Log.e("MC", "Error: " + e.toString());
		            	amagaProgress();
		            }
				}
				
	}
}
