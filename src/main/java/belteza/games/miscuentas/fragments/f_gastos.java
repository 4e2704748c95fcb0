/*
 * A login form. onCreateView binds the email and password fields, the remember checkbox and the
 * sign-in button, and fills the fields from the activity's preferences when the stored remember
 * flag is "si", which is also the default. Clicking sign-in copies the fields into email and
 * password, shows a progress dialog and runs RequestPostTask. The task Base64-encodes both values,
 * posts them as e and p with act=lin, and returns the body or null. onPostExecute takes status, id
 * and errorMsg from the last element of the returned JSON array: FAIL shows errorMsg, while OK
 * stores or clears the credentials according to the checkbox and shows the id. etUser and etPwd
 * are static so ponCredenciales can fill them from outside.
 */
package belteza.games.miscuentas.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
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

public class f_gastos extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";

    Button mButton;
    /**
     * Static, so they point at the fields of the most recently created view.
     */
    static EditText etUser;
    static EditText etPwd;
    CheckBox checkBoxRecordarPwd;
    private String email, password;
    /**
     * Set from preferences when the view is created and afterwards by the checkbox; read only
     * after a successful login.
     */
    private Boolean recordar_pwd;
    /**
     * Holds the id from the last parsed response, whatever its status.
     */
    private String id_usr;
    ProgressDialog dialog;


    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static f_gastos newInstance(int sectionNumber) {
        // The section number is stored in the arguments; the login flow does not depend on it.
        f_gastos fragment = new f_gastos();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public f_gastos() {
    }

    // pone usuario y contraseña en los campos del formulario
    public static void ponCredenciales(String u, String p) {
        // onCreateView must have run first, otherwise etUser and etPwd are still null.
        Log.d("MC", "u: " + u);
        etUser.setText(u);
        etPwd.setText(p);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gastos, container, false);

        // inicializar

        etUser = (EditText) rootView.findViewById(R.id.et_email);
        etPwd = (EditText) rootView.findViewById(R.id.et_password);
        mButton = (Button) rootView.findViewById(R.id.b_signin);

        checkBoxRecordarPwd = (CheckBox) rootView.findViewById(R.id.checkbox_recordar);

        mButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Log.d("MC", "Gastos!");
                // Read at click time, so edits made after the prefill are what gets sent.
                email = etUser.getText().toString();
                password = etPwd.getText().toString();
                mostraProgress();
                new RequestPostTask().execute("http://www.games.example/dev/api/api.php");
            }

        });

        // The setChecked calls below may fire this listener too; it then sets the same value the
        // code sets alongside them.
        checkBoxRecordarPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("MC", "isChecked: " + isChecked);
                if (isChecked) {
                    recordar_pwd = true;
                } else {
                    recordar_pwd = false;
                }

            }
        });
        //////////////////////////  CARGAR VARIABLES PREFERENCIAS  //////////////////////////

        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        // The default "si" means a first run counts as remembering, and the fields get the empty
        // defaults.
        String str_recordar_pwd = sharedPref.getString(getString(R.string.prefs_recordar_pwd), "si");
        Log.d("MC", "str_recordar_pwd: " + str_recordar_pwd);

        // Any stored value other than "si" counts as remember-off, and the fields are left empty.
        if (str_recordar_pwd.equals("si")) {
            recordar_pwd = true;
            checkBoxRecordarPwd.setChecked(true);
            //CARGAR USER Y PASSWORD GUARDADAS
            email = sharedPref.getString(getString(R.string.prefs_user), "");
            password = sharedPref.getString(getString(R.string.prefs_pwd), "");

            etUser.setText(email);
            etPwd.setText(password);

        }
        else {
            recordar_pwd = false;
            checkBoxRecordarPwd.setChecked(false);
        }

        return rootView;
    }

    protected  void amagaProgress(){
        dialog.dismiss();
    }

    protected  void mostraProgress(){
        dialog = ProgressDialog.show(getActivity(), "Loading...", "Please wait...", true);
    }

//////////// ASYNC TASK

    private class RequestPostTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {

            byte[] data = null;
            try {
                // Bytes are taken as UTF-8 before encoding.
                data = email.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            // Base64.DEFAULT wraps lines and ends the output with a newline, so the email "a@b" is
            // sent as "YUBi" followed by a newline.
            String base64mail = Base64.encodeToString(data, Base64.DEFAULT);
            data = null;
            try {
                data = password.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            String base64pwd = Base64.encodeToString(data, Base64.DEFAULT);

            /////////////////

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(uri[0]);
            String responseString = null;



            try {

                Log.d("MC", "comenca doinback " + uri[0]);
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);

                nameValuePairs.add(new BasicNameValuePair("e", base64mail));
                nameValuePairs.add(new BasicNameValuePair("p", base64pwd));

                // act=lin selects the login action on the same endpoint.
                nameValuePairs.add(new BasicNameValuePair("act","lin"));


                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                StatusLine statusLine = response.getStatusLine();
                // Any status other than 200 becomes an IOException, so both failure paths leave
                // responseString null.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    Log.d("MC", "status OK");
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                }
                else {
                    //Closes the connection.
                    Log.d("MC", "status failll");
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }

            } catch (ClientProtocolException e) {
                amagaProgress();
                Log.d("MC", "error protocol " + e.getMessage());
            } catch (IOException e) {
                amagaProgress();
                Log.d("MC", "error ioe " + e.getMessage());
            }



            // Reached after success and after either caught exception.
            httpclient.getConnectionManager().shutdown();
            return responseString;
        }


        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            if (getActivity() == null) return; // left before the answer
            if (result == null) {
                amagaProgress();
                Toast.makeText(getActivity(), "Error. Sin Conexion.", Toast.LENGTH_LONG).show();
                return;
            }
            Log.d("MC", "post execute " + result);


            try
            {
                // Extract JSON data from a Web Service
                Log.d("MC", "1");
                // The loop overwrites id, status and errorMsg, so the last element wins. An empty
                // array leaves status "", which matches neither branch and only hides the dialog.
                JSONArray jArray = new JSONArray(result);
                String id = "", status = "", errorMsg = "";
                Log.d("MC", "2");

                JSONObject jObject;

                for (int i = 0; i < jArray.length(); i++) {
                    jObject = jArray.getJSONObject(i);

                    //////////////////////////////////////////// get id
                    id = jObject.getString("id");
                    // The value is discarded, but a missing "nombre" key still throws
                    // JSONException and ends in the catch below.
                    jObject.getString("nombre");
                    status = jObject.getString("status");
                    errorMsg = jObject.getString("errorMsg");

                    Log.d("MC", "3");
                    ////////////////////////////////////////////////////////////////////////////////
                }
                // aki sabem si el login fue be o no

                ////////////////////////////////////////////////////////////////////////////////
                // Extract values from JSON Array


                // si vale, recordar userid y login a preferencias, segons opcio (checkbox)
                id_usr = id;
                // The comparisons are case-sensitive, so only exact "FAIL" and "OK" pick these
                // branches.
                if (status.equals("FAIL")) {
                    //////////////////////////////////////////    ERROR LOGIN //////////////////////////////
                    Log.d("MC", "41");
                    amagaProgress();
                    Toast.makeText(getActivity(), errorMsg,Toast.LENGTH_LONG).show();

                    Log.d("MC", "42");
                    ///////////////////////////////////////////////////////////////////////////////////////////
                }
                else if (status.equals("OK")) {
                    ///////////////////////////////////////////  LOGIN OK  ////////////////////////////////
                    Log.d("MC", "51");
                    //////////////////////////////  GUARDAR EN PREFERENCIAS  /////////////////
                    SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // recordar_pwd is always assigned in onCreateView, so unboxing it here does
                    // not see null.
                    if (recordar_pwd) {
                        Log.d("MC", "52");
                        // Each commit writes the pending changes at once. The "si" flag makes the
                        // next onCreateView fill the fields with these values.
                        editor.putString(getString(R.string.prefs_recordar_pwd), "si");
                        editor.commit();
                        editor.putString(getString(R.string.prefs_pwd), password);
                        editor.commit();
                        editor.putString(getString(R.string.prefs_user), email);
                        editor.commit();
                        Log.d("MC", "52fi");
                    }
                    else {
                        Log.d("MC", "53");
                        // Storing "no" and empty strings means the next onCreateView leaves the
                        // fields empty and the checkbox unchecked.
                        editor.putString(getString(R.string.prefs_recordar_pwd), "no");
                        editor.commit();
                        editor.putString(getString(R.string.prefs_pwd), "");
                        editor.commit();
                        editor.putString(getString(R.string.prefs_user), "");
                        editor.commit();
                        Log.d("MC", "53fi");
                    }
                    ////////////////// let the user know everything maded ok
                    Log.d("MC", "555");
                    amagaProgress();
                    // The success toast shows the id returned by the server.
                    Toast.makeText(getActivity(), "yeah!" + id_usr,Toast.LENGTH_LONG).show();
                }
                else {
                    // Any other status only hides the dialog, with no message.
                    amagaProgress();
                }
            }
            catch (JSONException e)
            {
                // Top level error
                Log.e("MC", "Error: " + e.toString());
                // Malformed JSON or a missing key only hides the dialog; no message is shown.
                amagaProgress();
            }

        }
    }




// ------------------------------------------------------------------------------------------------


}
