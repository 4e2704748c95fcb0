/*
 * Follows the reading path from the launcher's category list through an article list to a single
 * article, using the data the local API server serves. Lists are awaited until their first cards
 * are laid out. Each tap is followed by starting the intent that the tapped screen asked
 * Robolectric for, so every screen is built from the app's own intent. It also covers the article
 * menu, loading articles twenty at a time, and failed or late answers.
 */
package belteza.games.miscuentas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ActivityChooserModel;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import apistub.ApiServer;
import belteza.games.miscuentas.fragments.f_login;

public class ReadingTest extends AppTest {

    /** The list of a screen, once its first cards have come and been laid out. */
    private static ListView cards(View screen) throws InterruptedException {
        ListView list = screen.findViewById(R.id.myList);
        // The child count grows only once the adapter has data and the list has laid out, so this
        // single wait covers both the request and the layout pass.
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    /** Taps the card at that place of the list and starts the activity that the tap asks for. */
    private static Activity tap(Activity from, ListView list, int position) throws Exception {
        // getView builds a fresh card view from the adapter, so the click reaches the card's
        // listener even if that row is not on screen.
        list.getAdapter().getView(position, null, list).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started intent
        // can be read only once.
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** The activity that a tap asked for, with the id and title that it hands on. */
    private static void assertStarted(Activity from, Class<? extends Activity> type, String id, String title) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getStringExtra("id"));
        assertEquals(title, intent.getStringExtra("title"));
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /** From the launcher: the category Ahorro, then its first article. */
    private static Activity openArticle() throws Exception {
        Activity launcher = launch();
        // Card 1 is the second category. ArticulosActivity adds its fragment under
        // android.R.id.content, so its list is searched from the window's decor view.
        Activity articulos = tap(launcher, cards(page(launcher, f_login.class).getView()), 1);
        return tap(articulos, cards(articulos.getWindow().getDecorView()), 0);
    }

    @Test
    public void categoriesShowACardEachAndOpenTheirArticles() throws Exception {
        Activity launcher = launch();
        ListView list = cards(page(launcher, f_login.class).getView());
        assertEquals(3, list.getAdapter().getCount());
        View card = list.getChildAt(1);
        assertEquals("   Ahorro", text(card, R.id.cat_titulo));
        assertEquals("Consejos para gastar menos", text(card, R.id.cat_desc));
        ImageView image = card.findViewById(R.id.imgcard_thumbnail_layout);
        // The thumbnail arrives after the card is shown, so it is awaited rather than asserted at
        // once.
        waitFor(() -> image.getDrawable() != null);

        card.performClick();
        // The tap hands ArticulosActivity the category id as a string along with its plain title,
        // and ArticulosActivity passes the id on as cat_id.
        assertStarted(launcher, ArticulosActivity.class, "2", "Ahorro");
    }

    @Test
    public void articlesComeTwentyAtATimeAsTheListScrollsAndOpenTheArticle() throws Exception {
        Activity launcher = launch();
        Activity articulos = tap(launcher, cards(page(launcher, f_login.class).getView()), 0);
        assertEquals("Actualidad", articulos.getTitle().toString());
        ListView list = cards(articulos.getWindow().getDecorView());
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("   Noticia 1", text(list.getChildAt(0), R.id.cat_titulo));

        // Scrolling to the last of the first twenty rows asks for the next batch; the category has
        // only three more, which gives 23.
        list.setSelection(19);
        waitFor(() -> list.getAdapter().getCount() == 23);
        // Row 22 is built through the adapter, since it need not be laid out yet.
        View last = list.getAdapter().getView(22, null, list);
        assertEquals("   Noticia 23", text(last, R.id.cat_titulo));

        last.performClick();
        assertStarted(articulos, SingleArticuloActivity.class, "123", "Noticia 23");
    }

    @Test
    public void articleShowsItsTitleAndIntrotext() throws Exception {
        Activity article = openArticle();
        assertEquals("El carrito de la compra", article.getTitle().toString());
        WebView web = article.findViewById(R.id.webview);
        // The article body comes through loadDataWithBaseURL once its answer arrives, so the test
        // waits for that call before comparing the introtext HTML.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertEquals("<p>Haz una lista y <b>cumplela</b>.</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void articleMenuSharesShowsAboutGoesUpAndReloads() throws Exception {
        Activity article = openArticle();
        // A PopupMenu supplies a real Menu to fill; its anchor view matters only for building it.
        Menu menu = new PopupMenu(article, article.findViewById(R.id.pager)).getMenu();
        article.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_item_share).getActionProvider() instanceof ShareActionProvider);
        // ShareActionProvider keeps the share intent in the ActivityChooserModel under its history
        // file, so the intent is read back from there.
        Intent share = ActivityChooserModel.get(article, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("El carrito de la compra en http://www.revista.example", share.getStringExtra(Intent.EXTRA_TEXT));
        // picked from the overflow, Share leaves the sharing to its provider
        assertFalse(article.onOptionsItemSelected(menu.findItem(R.id.menu_item_share)));
        assertFalse(article.isFinishing());

        // Settings opens an About dialog rather than a separate screen.
        article.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals("About", shadowOf(about).getTitle().toString());

        // Menus do not hold the home item, so it is added by hand; Up must start
        // ArticulosActivity.
        article.onOptionsItemSelected(menu.add(0, android.R.id.home, 0, "Up"));
        assertEquals(ArticulosActivity.class.getName(),
                shadowOf(article).getNextStartedActivity().getComponent().getClassName());

        // Reload finishes the article and starts it again with the same id, 201 for the first
        // Ahorro article.
        article.onOptionsItemSelected(menu.findItem(R.id.action_reload));
        assertTrue(article.isFinishing());
        Intent again = shadowOf(article).getNextStartedActivity();
        assertEquals(SingleArticuloActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("201", again.getStringExtra("id"));
    }

    @Test
    public void categoriesWithoutTheServerToastNoConnection() throws Exception {
        // With the server stopped, the category request cannot connect and the launcher toasts the
        // error by itself.
        api.stop(0);
        try {
            launch();
            waitFor(() -> "Error. Sin Conexion.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            api = ApiServer.start();
        }
    }

    @Test
    public void screensLeftBeforeTheirAnswerTakeItQuietly() throws Exception {
        // Explicit intents let each screen start without tapping through the lists.
        Intent articles = new Intent(RuntimeEnvironment.getApplication(), ArticulosActivity.class)
                .putExtra("id", "1").putExtra("title", "Actualidad");
        Intent article = new Intent(RuntimeEnvironment.getApplication(), SingleArticuloActivity.class)
                .putExtra("id", "201").putExtra("title", "El carrito de la compra");
        api.stop(0);
        try {
            // For each screen in turn the request is held, the screen destroyed and then the
            // connection failure let through, so every screen gets a late failed answer after it
            // is gone.
            for (Intent intent : new Intent[] {launcher(), articles, article}) {
                CountDownLatch held = holdRequests();
                start(intent);
                leaveAndAnswer(held);
            }
        } finally {
            api = ApiServer.start();
        }
    }
}
