/*
 * Decides whether a URL is an ad by matching it against filter rules read from bundled asset
 * lists. A background thread reads every list into rules, converts each non-comment rule to a
 * regex and files it under its last token, or under "*" when it has none, then loads saved
 * verdicts and sets loaded. isAd tokenizes the URL the same way, gathers only the rules filed
 * under its tokens and caches the verdict per URL; saveCache writes that cache to the
 * "adblockcache" preferences and loadCache reads it back on a later start.
 */
package com.obrivan.browser2.utilities.adblock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Pair;

import com.obrivan.browser2.utilities.FinalVariables;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

// Adblock implementation
public class AdBlock {

    /**
     * Lines starting with "!" and element-hiding lines starting with "##" and then a non-#
     * character are both treated as comments by isRuleComment and never become rules.
     */
    final Pattern COMMENT = Pattern.compile("^!");
    final Pattern HIDDEN = Pattern.compile("^\\#\\#[^#]");
    /**
     * Runs of three or more letters, digits, underscores, % or *; tokenize then drops any run
     * containing * and the words in BANNED_TOKENS, so rules and URLs are split the same way.
     */
    final Pattern TOKEN = Pattern.compile("[\\w%*]{3,}");
    final Pattern WHITELIST = Pattern.compile("^@@");
    // domain anchor
    final Pattern DOUBLEPIPE = Pattern.compile("^\\|\\|");
    // match on start of pattern
    final Pattern SINGLEPIPE = Pattern.compile("^\\|(?=[^\\|])");
    final Pattern ENDPIPE = Pattern.compile("\\|$");
    final Pattern ENDCARET = Pattern.compile("\\^$");
    final Pattern QUESTIONMARK = Pattern.compile("\\?");
    final Pattern DOT = Pattern.compile("\\.");
    final Pattern BACKSLASH = Pattern.compile("\\\\");
    final Pattern FORWARDSLASH = Pattern.compile("/");
    final Pattern CARET = Pattern.compile("\\^");
    final Pattern CARETSTAR = Pattern.compile("\\^\\*");
    final Pattern ENDSTAR = Pattern.compile("\\*$");
    final Pattern DOMAIN = Pattern.compile("(^(https?://)?w?w?w?\\d?\\.?)?");
    /**
     * Key for rules that yield no token; those rules are checked only against URLs that also yield
     * no token.
     */
    final String WILDCARD_KEY = "*";
    final String[] BANNED_TOKENS = new String[]{"http", "https",
            "com", "net", "org",
            "htm", "html", "php"
    };

    Context CONTEXT;

    // isAd, saveCache and the loading thread reach it from different threads
    Map<String, Boolean> cachedAdResult = new ConcurrentHashMap<>();
    // true once run() has built the rules and loaded the cache
    volatile boolean loaded = false;

    /**
     * Raw lines from every list in file order, kept after initRules has built tokenizedRules from
     * them.
     */
    ArrayList<String> rules = new ArrayList<String>();
    /**
     * Maps a token to the rules filed under it; each pair holds the raw rule text, used for the
     * whitelist test, and its compiled regex.
     */
    HashMap<String, List<Pair<String, Pattern>>> tokenizedRules = new HashMap<>();

    /**
     * Rules load on the thread started here; until run() finishes, the rule maps may be empty or
     * only partly built, so isAd answers false and keeps no answer.
     */
    public AdBlock(Context context) {
        CONTEXT = context;
        init();
    }

    private void init() {
        DoInBackground doInBackground = new DoInBackground(this);
        Thread t = new Thread(doInBackground);
        t.start();
    }

    /**
     * An IOException, such as a missing asset, ends reading of that file and every later one
     * without notice, keeping lines already read.
     */
    private void readAdblockListIntoArrayList() {
        AssetManager assetManager = CONTEXT.getAssets();
        String[] adblockLists = FinalVariables.ADBLOCK_LISTS;

        try {
            for (int ii = 0; ii < adblockLists.length; ii++) {
                String file = adblockLists[ii];

                InputStream inputStream = assetManager.open(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                String rule;

                while ((rule = reader.readLine()) != null) {
                    rules.add(rule);
                }

                inputStream.close();
            }
        } catch (IOException e) {

        }
    }

    /**
     * A URL seen before gets its cached verdict; otherwise the rules under its tokens are tried in
     * order, the first non-whitelist match caches and returns true, and no match caches false.
     * Whitelist rules never exempt a URL here; they are only skipped.
     */
    public Boolean isAd(String url) {
        if (!loaded) return false;

        // check if seen before
        if (!cachedAdResult.containsKey(url)) {
            List<Pair<String, Pattern>> relevantRules = getRelevantRules(url);

            for (Pair<String, Pattern> rulePair : relevantRules) {
                // ignore whitelist rules
                if (isRuleWhitelist(rulePair.first)) continue;

                // check if actually matched
                Pattern rulePattern = rulePair.second;
                if (isRuleMatched(rulePattern, url)) {
                    cachedAdResult.put(url, true);
                    return true;
                }
            }
            cachedAdResult.put(url, false);

            return false;
        } else return cachedAdResult.get(url);
    }

    private List<Pair<String, Pattern>> getRelevantRules(String url) {
        List<String> tokenizedUrl = tokenize(url);

        List<Pair<String, Pattern>> relevantRules = new ArrayList<>();

        // for rules with weird ad patterns, resort to checking all the weird reges
        if (tokenizedUrl.size() == 0 && tokenizedRules.containsKey(WILDCARD_KEY)) {
            List<Pair<String, Pattern>> rulesForThisToken = tokenizedRules.get(WILDCARD_KEY);
            relevantRules.addAll(rulesForThisToken);
        } else {
            for (String token : tokenizedUrl) {
                if (tokenizedRules.containsKey(token)) {
                    List<Pair<String, Pattern>> rulesForThisToken = tokenizedRules.get(token);
                    relevantRules.addAll(rulesForThisToken);
                }
            }
        }

        return relevantRules;
    }

    /**
     * Tokens keep their order of appearance, so the last one is the rightmost usable word;
     * "||ads.example.com/banner^" gives ads, example and banner, since com is banned.
     */
    private List<String> tokenize(String rule) {
        List<String> tokens = new ArrayList<String>();

        Matcher m = TOKEN.matcher(rule);
        while (m.find()) {
            String s = m.group();
            if (!s.contains("*") && !Arrays.asList(BANNED_TOKENS).contains(s) && s.length() >= 3) {
                tokens.add(s);
            }
        }

        return tokens;
    }

    private boolean isRuleWhitelist(String rule) {
        Matcher m = WHITELIST.matcher(rule);
        return m.find();
    }

    /**
     * Zero-length matches are skipped: converted rules made mostly of optional parts, such as the
     * "||" prefix, can match the empty string anywhere, and that must not count as a hit.
     */
    private boolean isRuleMatched(Pattern p, String url) {
        if (p != null) {
            Matcher m = p.matcher(url);
            while (m.find()) {
                if (m.group().length() > 0) return true;
            }
        }

        return false;
    }

    /**
     * Each rule is filed under its last token only, so a URL reaches it only if the URL contains
     * that exact token. The key's list is created before compiling, so a rule whose regex fails is
     * dropped but can leave an empty list behind.
     */
    private void initRules() {
        for (String rule : rules) {
            if (!isRuleComment(rule)) {
                List<String> tokens = tokenize(rule);

                // For weird patterns where we can't say which patterns might hit this rule,
                // store it in the map under the WILDCARD_KEY
                // and resort to checking all weird rules
                if (tokens.size() == 0) {
                    if (!tokenizedRules.containsKey(WILDCARD_KEY)) {
                        tokenizedRules.put(WILDCARD_KEY, new ArrayList<Pair<String, Pattern>>());
                    }
                    List<Pair<String, Pattern>> existingList = tokenizedRules.get(WILDCARD_KEY);

                    try {
                        String newRule = substituteRule(rule);
                        Pattern p = Pattern.compile(newRule);
                        existingList.add(new Pair<String, Pattern>(rule, p));
                    } catch (PatternSyntaxException pse) {
                        continue;
                    }

                } else {
                    String lastToken = tokens.get(tokens.size() - 1);
                    if (!tokenizedRules.containsKey(lastToken)) {
                        tokenizedRules.put(lastToken, new ArrayList<Pair<String, Pattern>>());
                    }
                    List<Pair<String, Pattern>> existingList = tokenizedRules.get(lastToken);
                    try {
                        String newRule = substituteRule(rule);
                        Pattern p = Pattern.compile(newRule);
                        existingList.add(new Pair<String, Pattern>(rule, p));
                    } catch (PatternSyntaxException pse) {
                        continue;
                    }
                }
            }
        }
    }

    private boolean isRuleComment(String rule) {
        Matcher m1 = COMMENT.matcher(rule);
        Matcher m2 = HIDDEN.matcher(rule);

        return m1.find() || m2.find();
    }

    /**
     * Dots and question marks are escaped first so the regex pieces inserted by later steps, which
     * contain both, stay live. Example: "||ads.example.com^" becomes
     * (^(https?://)?w?w?w?\d?\.?)?ads\.example\.com\\?/?:?, an optional scheme and www prefix,
     * then an optional backslash, slash or colon. Other characters such as * pass through as regex
     * syntax.
     */
    private String substituteRule(String rule) {
        String subRule = DOT.matcher(rule).replaceAll("\\\\.");
        subRule = QUESTIONMARK.matcher(subRule).replaceAll("\\\\?");
        subRule = CARETSTAR.matcher(subRule).replaceAll("\\\\\\\\?/?:?\\.\\*");
        subRule = ENDCARET.matcher(subRule).replaceAll("\\\\\\\\?/?:?");
        subRule = ENDPIPE.matcher(subRule).replaceAll("\\$");
        subRule = SINGLEPIPE.matcher(subRule).replaceAll("^");
        subRule = DOUBLEPIPE.matcher(subRule).replaceAll("(^(https?://)?w?w?w?\\\\d?\\\\.?)?");

        return subRule;
    }

    /**
     * Keys are URLs; this method only adds or overwrites entries, and commit blocks until they are
     * written.
     */
    public void saveCache() {
        SharedPreferences cache = CONTEXT.getSharedPreferences("adblockcache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cache.edit();

        try {
            for (Map.Entry<String, Boolean> entry : cachedAdResult.entrySet()) {
                editor.putBoolean(entry.getKey(), entry.getValue());
            }
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Assumes every value in adblockcache is a Boolean, as saveCache writes; isAd computes no
     * result before it has run.
     */
    private void loadCache() {
        SharedPreferences cache = CONTEXT.getSharedPreferences("adblockcache", Context.MODE_PRIVATE);
        Map<String, Boolean> tempMap = (Map<String, Boolean>) cache.getAll();
        if (tempMap != null) {
            for (Map.Entry<String, Boolean> entry : tempMap.entrySet()) {
                cachedAdResult.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Runs the loading steps in the order each needs: rules must be read before initRules files
     * them, and loaded is set last.
     */
    public class DoInBackground implements Runnable {

        private AdBlock adBlock;

        public DoInBackground(AdBlock adBlock) {
            this.adBlock = adBlock;
        }

        @Override
        public void run() {
            adBlock.readAdblockListIntoArrayList();
            adBlock.initRules();
            adBlock.loadCache();
            // The volatile write comes after all rule and cache writes, so a thread that reads
            // loaded as true also sees the finished maps.
            adBlock.loaded = true;
        }
    }
}
