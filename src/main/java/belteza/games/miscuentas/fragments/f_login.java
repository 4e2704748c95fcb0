/*
 * Loads a category list as soon as its view is created. onCreateView shows a progress dialog and
 * starts RequestPostTask, which posts act=cat and returns the raw body. onPostExecute parses that
 * body as a JSON array and builds a CategoriaCard for each entry with a usable title. It then
 * binds the cards through a CardArrayAdapter to the list inside rootView. Tapping a card opens
 * ArticulosActivity with that card's id and title, and onDestroyView dismisses the dialog when the
 * view goes away.
 */
package belteza.games.miscuentas.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import belteza.games.miscuentas.ArticulosActivity;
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

public class f_login extends Fragment {
	private static final String ARG_SECTION_NUMBER = "section_number";
	
	ProgressDialog dialog;
	/**
	 * rootView is kept so onPostExecute can find the list after onCreateView has returned. It is
	 * replaced each time the view is recreated.
	 */
	View rootView;

	public static f_login newInstance(int sectionNumber) {
		f_login fragment = new f_login();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_login, container,false);
		
		Log.d("MC","oncreatev");
		// A new request and a new dialog start on every view creation, including each recreation,
		// and the dialog field is overwritten each time.
		mostraProgress();
		new RequestPostTask().execute("http://www.catalog.example/api/index.php");
		Log.d("MC","request end");
		return rootView;

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// This dismisses the dialog if the view is destroyed while the request is still pending.
		amagaProgress();
	}

	protected void amagaProgress() {
        dialog.dismiss();
		
	}

	protected void mostraProgress() {
        dialog = ProgressDialog.show(getActivity(), "Loading...","Please wait...", true);
	}
	
	/**
	 * The card's inner layout shows a title, a description and a thumbnail picked by category id.
	 * The click listener in onPostExecute also reads id and title.
	 */
	public class CategoriaCard extends Card {

	    /**
	     * We need a Context object to do some operations.
	     */
	    Context mContext;

	    /**
	     * A custom value for our card
	     */
	    private int value;
	    public String title;
	    private String desc;
	    private String id;

	    /**
	     * Skeleton card
	     * @param context
	     */
	    public CategoriaCard(Context context) {
	        // This delegates with the default category item layout. The delegated constructor
	        // already sets mContext.
	        this(context, R.layout.list_item_card_categories);
	        mContext = context;
	    }

	    /**
	     * Constructor with a custom inner layout
	     * @param context
	     * @param homeCardLayout
	     */
	    public CategoriaCard(Context context, int homeCardLayout) {
	        super(context, homeCardLayout);
	        mContext = context;
	    }
	    
	    /**
	     * Constructor with a custom inner layout
	     * @param context
	     * @param homeCardLayout
	     * @param v value
	     * @param t title
	     * @param d description
	     * @param i id
	     */
	    public CategoriaCard(Context context, int homeCardLayout, int v, String t, String d, String i) {
	        super(context, homeCardLayout);
	        mContext = context;
	        value=v;
	        title=t;
	        desc=d;
	        id=i;
	    }

	    protected ImageView imgCat;
	    protected TextView tituloContent;
	    protected TextView descContent;

	    /**
	     * This method sets up all inner view elements
	     * @param parent
	     * @param view
	     */
	    @Override
	    public void setupInnerViewElements(ViewGroup parent, View view) {

            // Views are looked up in parent, the inflated card layout. The title gets three
            // leading spaces before its text.
            tituloContent = (TextView) parent.findViewById(R.id.cat_titulo);
            tituloContent.setText("   "+title);
            descContent = (TextView) parent.findViewById(R.id.cat_desc);
            descContent.setText(desc);
            
        imgCat = (ImageView) parent.findViewById(R.id.imgcard_thumbnail_layout);
        
        // Picasso loads the image asynchronously. The file name is built from the card id, so id 7
        // requests cat_7.png, scaled to fit within 64 by 64 pixels without cropping.
        Picasso.with(mContext)
        .load("http://www.catalog.example/api/img/cat/cat_"+id+".png")
        .resize(64, 64)
        .centerInside()
        .into(imgCat);
        }
	}
	
	/**
	 * This follows the same request pattern as the other fragments, but the form carries only
	 * act=cat.
	 */
	private class RequestPostTask extends AsyncTask<String, String, String>{

				@Override
				protected String doInBackground(String... uri) {
					
					
		            HttpClient httpclient = new DefaultHttpClient();
		            HttpPost httppost = new HttpPost(uri[0]);
		            String responseString = null;
		            try {
						Log.d("MC","comenca doinback "+uri[0]);
		                // Add your data
		               List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		                nameValuePairs.add(new BasicNameValuePair("act", "cat"));
		                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		                
		                // Execute HTTP Post Request
		                	HttpResponse response = httpclient.execute(httppost);
		                	
		                	StatusLine statusLine = response.getStatusLine();
		                	// Non-200 replies close the entity stream and throw, so they join the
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
		                		Log.d("MC","error protocol "+e.getMessage());
		                		amagaProgress();
								} catch (IOException e) {
									Log.d("MC","error ioe "+e.getMessage());
									amagaProgress();
								}
		                // This runs after both success and caught failures, releasing the client's
		                // connections. A null return reaches onPostExecute as no connection.
		                httpclient.getConnectionManager().shutdown();
		                return responseString;
				}
				@Override
		        protected void onPostExecute(String result) {
		            super.onPostExecute(result);
		            if (getActivity() == null) return; // left before the answer
		            
		            // Null means the request failed. A toast is shown and no adapter is set on the
		            // list.
		            if (result==null){
		            	amagaProgress();
		            	Toast.makeText(getActivity(), "Error. Sin Conexion.", Toast.LENGTH_LONG).show();
		            }else{
					Log.d("MC","post execute "+result);
		                
		            try {
		            	Log.d("MC","1");
		            	JSONArray jArray = new JSONArray(result);
		                 String id = "";
		                 String title = "";
		                 String desc = "";
		                 Log.d("MC","2");
		              
		                 ArrayList<Card> cards = new ArrayList<Card>();
		                 // Each object must carry id, title and metadesc. Otherwise getString
		                 // throws, and every card built so far is dropped in the catch below.
		                 for(int i = 0; i < jArray.length(); i++){
		                 JSONObject jObject = jArray.getJSONObject(i);

		                     id = jObject.getString("id");
		                     title = jObject.getString("title");
		                     desc = jObject.getString("metadesc");
		                     
		                     
		                     // Android's getString renders a JSON null as the text null. Entries
		                     // whose title is null, or that literal text, get no card.
		                     if (!title.equals("null")){
		                    	 Log.d("MC","id:"+id+" tit:"+title);
			                     CategoriaCard c = new CategoriaCard(getActivity(),R.layout.list_item_card_categories, 0,title,desc,id);
			                     
			                     // Each card gets its own listener, which reads id and title from
			                     // the clicked card rather than from loop variables. The cast
			                     // holds because only CategoriaCard objects are ever added to
			                     // cards.
			                     c.setOnClickListener(new Card.OnCardClickListener() {
									
									@Override
									public void onClick(Card card, View view) {
							            Intent intent = new Intent();
							            intent.setClass(getActivity(), ArticulosActivity.class);
							            intent.putExtra("id", ((CategoriaCard)card).id);
							            intent.putExtra("title", ((CategoriaCard)card).title);
							            startActivity(intent);
										
									}
								});

			                     cards.add(c);
		                    	 
		                     }
		                 }
		                 CardArrayAdapter mCardArrayAdapter = new CardArrayAdapter(getActivity(), cards);
		                 
		                 // The list is looked up only now, in the view saved by onCreateView. If
		                 // that layout has no myList, the adapter is not set, but the dialog is
		                 // still hidden.
		                 CardListView listView = (CardListView) rootView.findViewById(R.id.myList);
		                 
		                 if (listView != null) {
		                	 listView.setAdapter(mCardArrayAdapter);
		                 }
		                
		                 amagaProgress();
		                 
		            } catch (JSONException e) {
		            	Log.e("MC", "Error: " + e.toString());
		            	amagaProgress();
		            }
				}
				}
				
	}
}
