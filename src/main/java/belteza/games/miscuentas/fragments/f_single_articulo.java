/*
 * Shows a single article. It reads an "art_id" argument, puts a placeholder page in a WebView and
 * shows a progress dialog. It then posts act=art with that id in RequestPostTask and replaces the
 * page with the returned intro HTML. Once the activity exists, a banner ad is requested into the
 * inflated layout. Destroying the view dismisses the dialog. CategoriaCard is an inner card type
 * that shows an id and title and loads a thumbnail by id.
 */
package belteza.games.miscuentas.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import it.gmariotti.cardslib.library.internal.Card;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

public class f_single_articulo extends Fragment  {

    private String art_id;

    /**
     * Assigned by mostraProgress in onCreateView, before anything can call amagaProgress.
     */
    ProgressDialog dialog;

    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static f_single_articulo newInstance(int sectionNumber) {
        f_single_articulo fragment = new f_single_articulo();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }


    View rootView;
    WebView myWebView;
    TextView textV;

    public f_single_articulo() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_single_articulo, container, false);



        Log.d("MC", "oncreatev");


        // getArguments must not be null. newInstance stores only an int under section_number, so
        // art_id becomes "0" unless the caller also put a String under "art_id".
        art_id = getArguments().getString("art_id","0");


        myWebView = (WebView) rootView.findViewById(R.id.webview);
        // This placeholder stays visible until onPostExecute loads the article HTML.
        myWebView.loadData("<span>Cargando Contenido...</span>", "text/html", "UTF-8");

        mostraProgress();

        // The task reads art_id and myWebView, so both are assigned before it starts.
        new RequestPostTask().execute("http://www.content-service.example/api/index.php");
        Log.d("MC", "request end");

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle bundle){
        super.onActivityCreated(bundle);

    // onActivityCreated runs after onCreateView, so getView returns the inflated root that holds
    // adView.
    AdView mAdView = (AdView) getView().findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder()
    .build();
    mAdView.loadAd(adRequest);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps the dialog from outliving the view when the user leaves before the
        // reply arrives.
        amagaProgress();
    }

    protected void amagaProgress() {
        dialog.dismiss();
    }

    protected void mostraProgress() {
        dialog = ProgressDialog.show(getActivity(), "Loading...",
                "Please wait...", true);
    }


    private class RequestPostTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(uri[0]);
            String responseString = null;

            try {
                Log.d("MC", "comenca doinback "+uri[0]);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                nameValuePairs.add(new BasicNameValuePair("act", "art"));
                nameValuePairs.add(new BasicNameValuePair("aid", art_id));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                StatusLine statusLine = response.getStatusLine();
                // Only status 200 yields a body. Any other status throws into the IOException
                // catch, and the task returns null.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    Log.d("MC", "status OK");
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                } else{
                    //Closes the connection.
                    Log.d("MC", "status failll");
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
                Log.d("MC", "error protocol "+ e.getMessage());
                amagaProgress();
            } catch (IOException e) {
                Log.d("MC", "error ioe "+ e.getMessage());
                amagaProgress();
            }
            httpclient.getConnectionManager().shutdown();
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Stops once the fragment is detached, before touching the toast or the WebView.
            if (getActivity() == null) return; // left before the answer
            if (result==null) {
                amagaProgress();
                Toast.makeText(getActivity(),
                        "Error. Sin Conexion.",
                        Toast.LENGTH_LONG).show();
            }
            else {
                Log.d("MC", "post execute " + result);

                try {
                Log.d("MC", "1");
                JSONArray jArray = new JSONArray(result);
                String introtext = "";
                String id = "";
                String title = "";

                Log.d("MC", "2");
                // Each object must have id, title and introtext, or getString throws. The title
                // check only filters logging, because JSON null comes back as the text "null".
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObject = jArray.getJSONObject(i);

                    id = jObject.getString("id");
                    title = jObject.getString("title");
                    introtext = jObject.getString("introtext");

                    if (!title.equals("null")) {

                        Log.d("MC", "id:" + id + " tit:" + title + " introtext: "+ introtext);

                    }
                }
                    // Only the last element's introtext is shown. An empty array leaves it empty
                    // and still replaces the placeholder.
                    myWebView.loadDataWithBaseURL("",introtext, "", "utf-8", "");


                amagaProgress();

            } catch (JSONException e) {
                Log.e("MC", "Error: " + e.toString());
                amagaProgress();
            }
            }
        }
    }


    /**
     * A non-static inner class, so each instance keeps a reference to its enclosing fragment.
     */
    public class CategoriaCard extends Card {

        private int value;
        public String title;
        private String desc;
        private String id;
        Context mContext;

        //Los views de la card
        protected TextView tituloContent;
        protected TextView descContent;
        protected ImageView imgCat;


        public CategoriaCard(Context context) {
            // Uses the default category card layout. Cards built with this constructor or the next
            // one leave id and title null, so the title reads "null null".
            this(context, R.layout.list_item_card_categories);
            mContext = context;

        }

        public CategoriaCard(Context context, int innerLayout) {
            super(context, innerLayout);
            mContext = context;

        }


        /**
         * The only constructor that fills value, title, desc and id.
         */
        public CategoriaCard(Context context, int innerLayout, int v, String t, String d, String i) {
            super(context, innerLayout);

            mContext = context;

            this.value = v;
            this.title = t;
            this.desc = d;
            this.id = i;

        }

        @Override
        public void setupInnerViewElements(ViewGroup viewGroup, View view) {

            //Retrieve TextViews
            tituloContent = (TextView) viewGroup.findViewById(R.id.cat_titulo);
            // Shows the id and title joined by a space, so id "7" with title "Cars" displays "7
            // Cars".
            tituloContent.setText(id + " " + title);

            descContent = (TextView) viewGroup.findViewById(R.id.cat_desc);
            descContent.setText("yeyeyey ye y ey eyyeyeyey ey ey ey ye yey ey eyey ey ye yeyye ye y");


            imgCat=(ImageView ) viewGroup.findViewById(R.id.imgcard_thumbnail_layout);

            // The image path is built from id, so id "7" loads cat_7.png. Picasso fetches it
            // asynchronously and scales it to fit inside 64x64 without cropping.
            Picasso.with(mContext).load("http://www.content-service.example/api/img/cat/cat_" + id + ".png").resize(64, 64).centerInside().into(imgCat);

        }
    }
}
