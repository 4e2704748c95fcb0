/*
 * Shows one category's articles: it takes the category id and title from the starting intent,
 * shows the title, and hosts one f_articulos fragment that gets the id under the key cat_id.
 */
package belteza.games.miscuentas;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

import belteza.games.miscuentas.fragments.f_articulos;

public class ArticulosActivity extends Activity {

    // ONCREATE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recoger datas de los Bundles: la categoria pasa a f_articulos como cat_id
        Bundle args = new Bundle();
        Bundle extras = getIntent().getExtras();
        // Without extras the fragment still starts, but its arguments hold no cat_id and the title
        // is left as it was.
        if (extras != null) {
            args.putString("cat_id", extras.getString("id"));
            setTitle(extras.getString("title"));
        } else Log.d("MC", "No Bundles :(");

        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the earlier one and a second add would stack two lists.
        if (savedInstanceState == null) {
            Fragment fragment = new f_articulos();
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
