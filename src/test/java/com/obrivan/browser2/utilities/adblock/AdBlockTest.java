package com.obrivan.browser2.utilities.adblock;

import static com.obrivan.browser2.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AdBlock on the shipped filter list.
 */
@RunWith(RobolectricTestRunner.class)
public class AdBlockTest {
    private AdBlock adBlock;

    /** The list's last rule matches once the whole list is read. */
    private static AdBlock loaded() throws Exception {
        final AdBlock adBlock = new AdBlock(RuntimeEnvironment.getApplication());
        await(() -> adBlock.isAd("http://ads.example.com/probe"));
        return adBlock;
    }

    @Before
    public void load() throws Exception {
        adBlock = loaded();
    }

    @Test
    public void rulesOfEachKindBlockTheirUrls() {
        assertTrue(adBlock.isAd("https://www.ads.example.com/banner.js"));
        assertTrue(adBlock.isAd("http://adserver.example.net/ad.gif"));
        assertTrue(adBlock.isAd("http://news.example.net/banners/top.gif"));
        assertFalse(adBlock.isAd("http://news.example.net/story.html"));
        // a | rule holds only at the start of the URL
        assertFalse(adBlock.isAd("http://news.example.net/?from=http://adserver.example.net"));
        // a rule's dot and question mark stand for themselves; a | at its end holds at the URL's end
        assertFalse(adBlock.isAd("http://adserver-cdn.example.net/lib.js"));
        assertTrue(adBlock.isAd("http://news.example.net/adframe.php?zone=3"));
        assertTrue(adBlock.isAd("http://media.example.net/intro.swf"));
        assertFalse(adBlock.isAd("http://media.example.net/intro.swf.html"));
    }

    @Test
    public void exceptionsCommentsAndHidingLinesAreNoBlockingRules() {
        // the @@ rule's pattern finds this URL, but @@ rules never count
        assertFalse(adBlock.isAd("http://cdn.example.org/lib.js"));
        // as a rule, the ## line would find this URL
        assertFalse(adBlock.isAd("http://news.example.net/page##.sponsored-banner"));
        int rules = 0;
        for (List<Pair<String, Pattern>> list : adBlock.tokenizedRules.values()) {
            for (Pair<String, Pattern> rule : list) {
                assertFalse(rule.first.startsWith("!") || rule.first.startsWith("##"));
                rules++;
            }
        }
        assertEquals(6, rules);
    }

    @Test
    public void anAnswerAskedWhileTheRulesLoadIsNotKept() throws Exception {
        final String url = "http://ads.example.com/early.js";
        final AdBlock early = new AdBlock(RuntimeEnvironment.getApplication());
        early.isAd(url);
        await(() -> early.isAd(url));
    }

    @Test
    public void savedResultsAreLoadedByTheNextAdBlock() throws Exception {
        String url = "http://ads.example.com/cached.js";
        assertTrue(adBlock.isAd(url));
        adBlock.saveCache();
        final AdBlock next = loaded();
        await(() -> next.cachedAdResult.containsKey(url));
        assertTrue(next.cachedAdResult.get(url));
    }
}
