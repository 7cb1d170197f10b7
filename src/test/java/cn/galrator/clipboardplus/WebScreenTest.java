/*
 * Follows a search from TextActivity into WebActivity: search() opens the text screen, clicks
 * search and builds WebActivity from the intent that was started. The tests check the page title,
 * the URL loaded into the WebView and that the home item finishes the screen. They also check
 * which texts UrlHelper.checkUrl accepts, so that such texts open as addresses themselves, and
 * that the in-browser setting sends the search to another app as ACTION_VIEW.
 */
package cn.galrator.clipboardplus;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import cn.galrator.clipboardplus.activity.TextActivity;
import cn.galrator.clipboardplus.activity.WebActivity;
import cn.galrator.clipboardplus.helper.SettingHelper;
import cn.galrator.clipboardplus.helper.UrlHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A search from the word-split screen shows its result page in the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebScreenTest {
    @Before
    public void setUp() throws Exception {
        new TextScreenTest().setUp();
        TextScreenTest.local();
    }

    private WebActivity search(String content) throws Exception {
        TextActivity text = TextScreenTest.open(content);
        text.findViewById(R.id.btn_search).performClick();
        Intent web = shadowOf(text).getNextStartedActivity();
        return Robolectric.buildActivity(WebActivity.class, web).setup().get();
    }

    @Test
    public void showsTheSearchResultPageInTheApp() throws Exception {
        WebActivity web = search("北京 天气");
        // The title is the engine name, a full-width colon, then the query unchanged.
        assertEquals("Bing：北京 天气", web.getTitle().toString());
        WebView view = web.findViewById(R.id.web_view);
        // The space between the two words is encoded as "+" in the query.
        assertEquals("https://www.bing.com/search?q=%E5%8C%97%E4%BA%AC+%E5%A4%A9%E6%B0%94", shadowOf(view).getLastLoadedUrl());
        assertTrue(Screen.texts(web.getWindow().getDecorView()).contains("Bing：北京 天气"));
        Screen.png(web.getWindow().getDecorView(), "web");
        // Selecting the home item finishes the activity.
        web.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(web.isFinishing());
    }

    @Test
    public void addressesOpenAsTheyAreAndOnlyThey() throws Exception {
        assertTrue(UrlHelper.checkUrl("https://example.com/a?b=1"));
        assertTrue(UrlHelper.checkUrl("HTTP://127.0.0.1:8080/x"));
        // Only a whole http or https address with a host passes, whatever the case of the scheme.
        // A bare host, a dotted word, surrounding text, a leading space, a scheme alone, a plain
        // word, an empty string and null are all rejected.
        for (String text : new String[]{"example.com", "www.example.com", "Mr.Smith", "readme.md",
                "see https://example.com", " https://example.com", "https://", "北京", "", null}) {
            assertFalse(text, UrlHelper.checkUrl(text));
        }

        WebActivity web = search("https://example.com/a?b=1");
        // An address is loaded as given, with the address itself as the title instead of an engine
        // prefix.
        assertEquals("https://example.com/a?b=1", web.getTitle().toString());
        assertEquals("https://example.com/a?b=1", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

        // The browser setting hands the address to another app instead.
        SettingHelper.mBrowserFunction = SettingHelper.IN_BROWSER;
        SettingHelper.saveConfig(RuntimeEnvironment.getApplication());
        TextActivity text = TextScreenTest.open("www.example.com");
        text.findViewById(R.id.btn_search).performClick();
        Intent view = shadowOf(text).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.bing.com/search?q=www.example.com", view.getDataString());
    }
}
