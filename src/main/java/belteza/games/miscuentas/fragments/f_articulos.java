/*
 * Lists the articles of one category as a card list that loads more pages as the user scrolls.
 * onCreateView reads "cat_id" from the arguments (default "0"), shows a progress dialog and starts
 * a RequestPostTask. The task posts act=list, the start offset and catid to the API, and returns
 * the response body, or null on failure. onPostExecute turns the JSON array into CategoriaCard
 * objects, creates or extends the shared CardArrayAdapter, advances start by LIMIT and hides the
 * dialog. EndlessScrollListener starts another task as the user nears the end of the list, and
 * tapping a card opens SingleArticuloActivity with that article's id and title.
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
import android.widget.AbsListView;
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

import belteza.games.miscuentas.R;
import belteza.games.miscuentas.SingleArticuloActivity;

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

public class f_articulos extends Fragment {

    View rootView;
    /**
     * Page size. It is not sent to the server; start simply grows by this amount after each parsed
     * response.
     */
    private int LIMIT = 20;
    private String cat_id;
    /**
     * Null until the first response is parsed. After that the same adapter is reused, so later
     * pages are appended rather than replacing the list.
     */
    CardArrayAdapter mCardArrayAdapter;
    /**
     * Offset of the next page to request. It starts at 0 and advances by LIMIT per parsed
     * response: 0, 20, 40 and so on.
     */
    private int start;
    /**
     * Only the most recently shown dialog is referenced here, and amagaProgress dismisses that
     * one.
     */
    ProgressDialog dialog;
    /**
     * Written on every scroll. After a page is appended, the list is repositioned here so the user
     * stays at the same row.
     */
    int outcurrentFirstVisibleItem;

    private static final String ARG_SECTION_NUMBER = "section_number";
    CardListView listView;


    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static f_articulos newInstance(int sectionNumber) {
        // Only a section number is stored. onCreateView reads "cat_id" instead, so without that
        // key the list loads category "0".
        f_articulos fragment = new f_articulos();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }



    public f_articulos() {
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_articulos, container, false);

        // inicializamos listview
        listView = (CardListView) rootView.findViewById(R.id.myList);
        // The listener is installed before any data exists. With 0 items, 0 > previousTotal is
        // false, so nothing happens until the first page arrives.
        listView.setOnScrollListener(new EndlessScrollListener());

        Log.d("MC", "oncreatev");

        // pillar parametro categoria (cat_id)
        cat_id = getArguments().getString("cat_id","0");
        // LOADING DIALOG
        mostraProgress();

        // EXECUTE THE TASK
        new RequestPostTask().execute("http://www.revista.example/api/index.php");
        // execute returns at once and the request runs in the background, so this log is written
        // before any response.
        Log.d("MC", "request end");
        return rootView;
    }

    public class EndlessScrollListener implements AbsListView.OnScrollListener {

        /**
         * How many rows before the end of the list trigger the next request.
         */
        private int visibleThreshold = 5;
        private int currentPage = 0;
        private int previousTotal = 0;
        /**
         * True while a request is outstanding. It starts true because onCreateView has already
         * started the first request.
         */
        private boolean loading = true;
        int currentFirstVisibleItem, currentVisibleItemCount, currentTotalItemCount, currentScrollState;

        public EndlessScrollListener() {
        }
        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            outcurrentFirstVisibleItem = firstVisibleItem;
            this.currentFirstVisibleItem = firstVisibleItem;

            this.currentVisibleItemCount = visibleItemCount;

            this.currentTotalItemCount = totalItemCount;


            // A larger total means the outstanding page has arrived, so loading clears and the
            // total is remembered. Example: the first page adds 20 cards, total goes from 0 to 20,
            // previousTotal becomes 20 and currentPage becomes 1. A response that adds no cards
            // leaves loading true, so no further page is requested.
            if (loading && (totalItemCount > previousTotal)) {
                loading = false;
                previousTotal = totalItemCount;
                currentPage++;
            }

            // Example: 20 items, 8 visible, first visible 7 gives 20 − 8 = 12 ≤ 5 + 7 = 12, so the
            // next page is requested.
            if (!loading && (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {
                // Carga la siguiente pagina


                Log.d("MC", "LOADDDDD");
                // LOADING DIALOG
                mostraProgress();
                // EXECUTE THE TASK
                new RequestPostTask().execute("http://www.revista.example/api/index.php");


                // Set back to true so that later scroll events start no second request until the
                // item total grows.
                loading = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
             currentScrollState = scrollState;
             isScrollCompleted();

        }
        private void isScrollCompleted() {
            /*** In this way I detect if there's been a scroll which has completed ***/
            if (currentFirstVisibleItem + currentVisibleItemCount >=  currentTotalItemCount && currentVisibleItemCount > 0
                    && currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the dialog together with the view. This relies on dialog having been assigned by
        // mostraProgress in onCreateView.
        amagaProgress();
    }

    protected  void amagaProgress(){
        dialog.dismiss();
    }

    protected  void mostraProgress(){
        // The dialog is indeterminate and tied to the hosting activity, so getActivity must be
        // non-null when this is called.
        dialog = ProgressDialog.show(getActivity(), "Loading...", "Please wait...", true);
    }

    // CategoriaCard
    // --------------------------------------------------------------------------------------------

    public class CategoriaCard extends Card {

        protected TextView tituloContent;
        protected TextView descContent;
        protected ImageView imgCat;
        public String title;
        private String desc;
        private String id;
        private int value;
        Context mContext;

        public CategoriaCard(Context context) {
            // The two shorter constructors leave title, desc and id null; only the full
            // constructor below fills them.
            this(context, R.layout.list_item_card_categories);
            mContext = context;
        }

        public CategoriaCard(Context context, int homeCardLayout) {
            super(context, homeCardLayout);
            mContext = context;
        }

        /**
         * Used by onPostExecute. title and id are kept on the card so the click listener can pass
         * them to the article screen.
         */
        public CategoriaCard(Context context, int homeCardLayout, int v, String t, String d, String i) {
            super(context, homeCardLayout);
            mContext = context;
            value = v;
            title = t;
            desc = d;
            id = i;

        }


        @Override
        public void setupInnerViewElements(ViewGroup parent, View view) {

            //Retrieve elements
            tituloContent = (TextView) parent.findViewById(R.id.cat_titulo);
            // The title is shown with three leading spaces.
            tituloContent.setText("   " + title);

            descContent = (TextView) parent.findViewById(R.id.cat_desc);
            descContent.setText(desc);

            // The icon URL is built from the fragment's cat_id, not the card's id, so every card
            // shows the same category icon, resized to 32×32 and centred inside.
            imgCat = (ImageView) parent.findViewById(R.id.imgcard_thumbnail_layout);

///////////////////////////   IMG CARD CATEGORIA   ///////////////////////////////////////////////////
            Picasso.with(mContext).load("http://www.revista.example/api/img/cat/cat_"+cat_id+".png").resize(32, 32).centerInside().into(imgCat);
// ------------------------------------------------------------------------------------------------
        }


    }



    /// RequestPostTask

// ------------------------------------------------------------------------------------------------

    private class RequestPostTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {

            // Runs on a worker thread and reads start and cat_id as they are at that moment.
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(uri[0]);
            String responseString = null;

            try {

                Log.d("MC", "comenca doinback " + uri[0]);
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);

                // PETICION: act=list, start, catid
                nameValuePairs.add(new BasicNameValuePair("act", "list"));
                // start is the row offset and catid the category; both are sent as form fields in
                // the POST body.
                nameValuePairs.add(new BasicNameValuePair("start", String.valueOf(start)));
                nameValuePairs.add(new BasicNameValuePair("catid", cat_id));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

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
            }
            catch (ClientProtocolException e) {
                Log.d("MC", "error protocol " + e.getMessage());
                amagaProgress();
            } catch (IOException e) {
                Log.d("MC", "error ioe " + e.getMessage());
                amagaProgress();
            }

            // Reached after success and after either caught exception, so the client's connections
            // are shut down in those cases.
            httpclient.getConnectionManager().shutdown();
            // Null signals failure to onPostExecute; otherwise this is the whole body decoded as
            // text.
            return responseString;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            if (getActivity() == null) return; // left before the answer

            // A null result covers both network errors and non-200 responses.
            if (result == null) {
                amagaProgress();
                Toast.makeText(getActivity(), "Error. Sin Conexion.",Toast.LENGTH_LONG).show();
            }
            else {
                Log.d("MC", "post execute " + result);

                try
                {
                    // Extract JSON data from a Web Service
                    Log.d("MC", "1");
                    // The body must be a top-level JSON array. Each element needs "id", "title"
                    // and "metadesc", or getString throws, the whole page is dropped and start is
                    // not advanced.
                    JSONArray jArray = new JSONArray(result);
                    String id, title, desc;
                    Log.d("MC", "2");
                    CategoriaCard c;
                    ArrayList<Card> cards = new ArrayList<>();

                    JSONObject jObject;
                            for (int i = 0; i < jArray.length(); i++) {
                                jObject = jArray.getJSONObject(i);
                                id = jObject.getString("id");
                                title = jObject.getString("title");
                                desc = jObject.getString("metadesc");


                                ////////////////////////////////////////////////////////////////////////////
                                // Extract values from JSON Array

                                if (!title.equals("null")) {
                                    // getString turns a JSON null into the text "null", so rows
                                    // without a title never reach this point and get no card.
                                    Log.d("MC", "id:" + id + " tit:" + title);


                                    //Create a Card
                                            c  = new CategoriaCard(getActivity(), R.layout.list_item_card_categories, 0, title, desc, id);


                                    //Set onClick listener
                                    c.setOnClickListener(new Card.OnCardClickListener() {
                                        @Override
                                        public void onClick(Card card, View view) {

                                            // The extras "id" and "title" are the keys
                                            // SingleArticuloActivity reads in its onCreate.
                                            Intent intent = new Intent();
                                            // ir a la activity del articulo!
                                            intent.setClass(getActivity(), SingleArticuloActivity.class);
                                            // The cast holds because only CategoriaCard instances
                                            // are given this listener.
                                            intent.putExtra("id", ((CategoriaCard) card).id);
                                            intent.putExtra("title", ((CategoriaCard) card).title);
                                            startActivity(intent);

                                        }

                                    });

                                    // añadimos al ArrayList de Cards
                                    cards.add(c);


                                }
                            }

                    // The first page creates the adapter; every later page goes to the else
                    // branch.
                    if (mCardArrayAdapter == null) {
                        mCardArrayAdapter = new CardArrayAdapter(getActivity(), cards);

                        if (listView != null) {
                            listView.setAdapter(mCardArrayAdapter);
                        }

                    }
                    else {
                        // METER CARDS EN MCARDARRAYADAPTER
                        mCardArrayAdapter.addAll(cards);
                        // Restores the first visible row recorded by the scroll listener, so
                        // appending does not move the user's view.
                        listView.setSelectionFromTop(outcurrentFirstVisibleItem, 0);
                    }

                    // Advanced after any parse that did not throw, even when every row was skipped
                    // and no card was added.
                    start += LIMIT;
                    amagaProgress();
                }
                catch (JSONException e) {
                    // Top level error
                    Log.e("MC", "Error: " + e.toString());
                    amagaProgress();
                }
            }
        }
    }

// ------------------------------------------------------------------------------------------------


}
